package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.StudyDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

/**
 * MultiValueInputMacro implements multi-value input.
 * 
 */
public class MultiValueInputMacro extends InputMacro {

	private static final String VALUESEPARATOR = "valueseparator";
	private static final String DISPLAYSEPARATOR = "displayseparator";
	private static final String ISUNIQUE = "isunique";
	private static final String SELECTMAXSIZE = "selectmaxsize";

	/** The pointer to the field, whose value is touched by this macro */
	protected FieldPointer m_field = null;
	/** maximum size passed to the selection handler */
	private int m_iSelectMaxSize = 10;
	/** file containing values and their descriptions */
	private String m_sRangeFile = null;
	/** colid containing descriptions for current table */
	private String m_sRangeColid = null;
	/** value separator */
	private char m_valueSeparator = '\\';
	/** displayed value separator */
	private char m_displaySeparator = ';';
	/** number of columns in text input field */
	private int m_iCols = 35;
	/** number of rows in text input field */
	private int m_iRows = 1;
	/** restrict input to unique values? */
	private boolean m_isUnique = true;

	public MultiValueInputMacro(LayoutPart part) {
		super(part);
	}

	protected String getValue(LayoutDataSource source) {
		return source.getValue(m_field);
	}

	public String getFocusID(DBLayoutDataSource source) {
		return source.getFormInputName(m_field) + "_mviTxt";
	}

	protected String getFieldName() {
		String s = getFieldUIName(m_field.m_sfieldID);
		return (s != null) ? s : m_field.m_sfieldID;
	}

	public FieldPointer getFieldPointer() {
		return new FieldPointer(m_field);
	}

	/**
	 * Checks whether all necessary properties have correct values. If not throws an IMException.
	 * 
	 * @throws IMException thrown if something is wrong
	 */
	public void checkProperties() throws IMException {

		String sID = this.getID();
		String pre = (sID == null) ? "" : " " + sID;

		String sCont = getProperty("content");
		if (sCont == null) {
			throw new IMException("Required property \"content\" missing in " + this.getClass().getName() + " " + pre + "!");
		}

		// initialize the pointers to the fields accessed by this macro:
		String tablename = "";
		String coldef = sCont;
		// The content is split at the first underscore, so "PAT_NAME_X" gives table "PAT" and
		// column "NAME_X". Without an underscore the table name is empty and the whole string is
		// the column.
		int fieldPos = sCont.indexOf("_");
		if (fieldPos >= 0) {
			tablename = sCont.substring(0, fieldPos);
			coldef = sCont.substring(fieldPos + 1);
		}
		m_field = new FieldPointer(tablename, coldef);

		// get optional properties
		try {
			// Integer.parseInt(null) also throws NumberFormatException, so a missing property
			// keeps the default just like an unparsable one.
			m_iCols = Integer.parseInt(getProperty("cols"));
		} catch (NumberFormatException e) {
			// no-op, default is set
		}
		try {
			m_iRows = Integer.parseInt(getProperty("rows"));
		} catch (NumberFormatException e) {
			// no-op, default is set
		}
		try {
			m_iSelectMaxSize = Integer.parseInt(getProperty(SELECTMAXSIZE));
		} catch (NumberFormatException e) {
			// no-op, default is set
		}

		// get value separator (defaults '\')
		String sep = getProperty(VALUESEPARATOR);
		if (sep != null) {
			// A one-character value is used as it is. Longer values go through Helper.URLDecode
			// and must then be exactly one character, or checkProperties throws.
			if (sep.length() > 1) {
				sep = Helper.URLDecode(sep);
			}
			if (sep.length() != 1) throw new IMException("Invalid value \"" + getProperty(VALUESEPARATOR) + "\" for property " + VALUESEPARATOR + " in " + this.getClass().getName()
					+ " " + pre + "!");
			m_valueSeparator = sep.charAt(0);
		}
		// get displayed separator (defaults ';')
		String dsep = getProperty(DISPLAYSEPARATOR);
		if (dsep != null) {
			if (dsep.length() > 1) {
				dsep = Helper.URLDecode(dsep);
			}
			if (dsep.length() != 1) throw new IMException("Invalid value \"" + getProperty(DISPLAYSEPARATOR) + "\" for property " + DISPLAYSEPARATOR + " in " + this.getClass().getName()
					+ " " + pre + "!");
			m_displaySeparator = dsep.charAt(0);
		}
		// uniqueness flag is false unless set to "true"
		m_isUnique = "true".equals(getProperty(ISUNIQUE));

		// get range file and column reference
		String range = getProperty("range");
		if (range == null || range.length() == 0) {
			throw new IMException("The required property \"range\" is missing in " + this.getClass().getName() + pre);
		} else if (range.startsWith("FILE:")) {
			// An empty name after "FILE:" falls back to the field ID, and ".lst" is appended
			// unless already present, so "FILE:codes" becomes "codes.lst".
			m_sRangeFile = range.substring(5);
			if (m_sRangeFile.length() < 1) m_sRangeFile = m_field.m_sfieldID; // file name defaults to field name
			if (!m_sRangeFile.endsWith(".lst")) m_sRangeFile += ".lst"; // check file extension
		} else if (range.startsWith("DB:")) {
			// An empty column after "DB:" refers to this macro's own field. The result is stored
			// as the form input name of instance "x". Only one of m_sRangeFile and m_sRangeColid
			// is set; the other stays null.
			m_sRangeColid = range.substring(3);
			FieldPointer refField = m_field;
			if (m_sRangeColid.length() > 0) {
				refField = new FieldPointer(this, m_sRangeColid);
			}
			m_sRangeColid = new FieldInstancePointer(refField, "x").composeFormInputName();
		} else {
			throw new IMException("The required property \"range\" is malformed (" + range + ") in " + this.getClass().getName() + pre);
		}
	}

	/**
	 * Not used here.
	 */
	public void init() throws IMException {
	}

	/**
	 * Returns the html code of this macro depending in the operating mode and the data delivered by the data source. The operating mode may be either
	 * "printing" or "editing". In case of "printing" no form related streams are used.
	 * 
	 * @param sTagName name of the xml-tag this macro is invoked by
	 * @param mode one of the values within the OperatingMode class
	 * @param source a data source to query values from database
	 * @param sInput input value (for macros appearing in a matrix, that are provided with their input values)
	 * 
	 * @return the html code of this macro
	 */
	public String getHtml(String sTagName, OperatingMode mode, LayoutDataSource source, String sInput) {

		if (mode.equals(EDITING) && source.isEditable(m_field)) {
			StringBuilder sb = new StringBuilder();
			String fid = source.getFormInputName(m_field);
			// Only a StudyDataSource gets the "qe_" name prefix. The id attribute never carries
			// it, and the original-value input is always named "qo_".
			String prefix = (source instanceof StudyDataSource) ? "qe_" : "";
			// The stored value is HTML-encoded because it goes into double-quoted value
			// attributes.
			String value = Helper.htmlEncode(getValue(source));
			sb.append("<nobr><input type=hidden name='" + prefix + fid + "' value=\"" + value + "\" id='" + fid + "'>\n");
			sb.append("<input type=hidden name='qo_" + fid + "' value=\"" + value + "\">\n");
			String oc = " onchange=\"multiSelectHandlers['" + JSHelper.jsEncode(fid) + "'].updateHidden(event)\"";
			// One row gives a single-line text input, any other count gives a textarea. Either
			// control starts empty, and its id "_mviTxt" suffix matches getFocusID.
			if (m_iRows == 1) {
				sb.append("<input type=text size='" + m_iCols + "' value='' id='" + fid + "_mviTxt'" + oc + ">\n");
			} else {
				sb.append("<textarea cols='" + m_iCols + "' rows='" + m_iRows + "' id='" + fid + "_mviTxt'" + oc + "></textarea>\n");
			}
			sb.append(Button.getJsImage(source.getSession(), "dotdot", 18, 18,
					JSHelper.jsEncode(" align=top title=\"" + LocalizedMessage.getSimpleMessage("SELECT_VALUES") + "\" onclick=\"multiSelectHandlers['" + JSHelper.jsEncode(fid)
							+ "'].showPopup(event)\"")));
			sb.append("</nobr>");
			// The argument order must match the parameters of the client-side registerMSH
			// function.
			sb.append("<SCRIPT>")
			  .append("registerMSH( ")
			  .append(JSHelper.toJSON(fid)).append(", ")
			  .append(JSHelper.toJSON(m_sRangeFile)).append(", ")
			  .append(JSHelper.toJSON(m_sRangeColid)).append(", ")
			  .append(JSHelper.toJSON(Character.valueOf(m_valueSeparator))).append(", ")
			  .append(JSHelper.toJSON(Character.valueOf(m_displaySeparator))).append(", ")
			  .append(m_isUnique).append(", ");
			sb.append(m_iSelectMaxSize).append(");");
			sb.append("</SCRIPT>\n");
			return sb.toString();
		} else {
			// Outside editing, the stored value is shown HTML-encoded, still joined by the stored
			// separator.
			return Helper.htmlEncode(getValue(source));
		}
	}
}
