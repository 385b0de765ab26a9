package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;

/**
 * This class implements a checkbox input for boolean values and will only accept "yes" and "no" values (it's stored in the DB as such)
 * 
 */
public class CheckBoxInputMacro extends InputMacro {

	/** The pointer to the field, whose value is touched by this macro */
	private FieldPointer m_field;

	/**
	 * Constructs the macro.
	 * 
	 * @param part the LayoutPart containing this macro
	 */
	public CheckBoxInputMacro(LayoutPart part) {
		super(part);
	}

	/**
	 * Checks whether all necessary properties have correct values. If not throws an IMException.
	 * 
	 * @throws IMException thrown if something is wrong
	 */
	public void checkProperties() throws IMException {

		// checkProperties must run before any other method here, because m_field is assigned only
		// in this method.
		String sID = this.getID();
		String pre = (sID == null) ? "" : " " + sID;

		String sCont = getProperty("content");
		if (sCont == null) {
			throw new IMException("Required property \"content\" missing in CheckBoxInputMacro" + pre + "!");
		}

		// initialize the pointers to the fields accessed by this macro:
		m_field = new FieldPointer(this, sCont);
	}

	/**
	 * Returns the html code of this macro depending in the operating mode and the data delivered by the data source. The operating mode may be either
	 * "printing" or "editing". In case of "printing" no form related tags are used.
	 * 
	 * @param sTagName name of the xml-tag this macro is invoked by
	 * @param mode one of the values within the OperatingMode class
	 * @param source a data source to query values from database
	 * @param sInput input value (for macros appearing in a matrix, that are provided with their input values)
	 * 
	 * @return the html code of this macro
	 */
	public String getHtml(String sTagName, OperatingMode mode, LayoutDataSource source, String sInput) {
		// Only the exact, case-sensitive string "yes" counts as checked. Null or any other stored
		// value is shown and posted as "no".
		boolean flag = "yes".equals(source.getValue(m_field));
		String yn = (flag) ? "yes" : "no";

		// field's DB identifier
		String id = "qe_" + source.getFormInputName(m_field);
		// Both hidden inputs start with the same value. The visible checkbox is tied only to the
		// "qe_" id through adjustCBState.
		String oid = "qo_" + source.getFormInputName(m_field);

		if (EDITING.equals(mode) && source.isEditable(m_field)) {
			StringBuffer sb = new StringBuffer();
			// same value twice necessary because technically a checkbox only sends data if checked!
			sb.append("<input type=hidden name=\"").append(id).append("\" id=\"").append(id).append("\" value=\"").append(yn).append("\">");
			sb.append("<input type=hidden name=\"").append(oid).append("\" id=\"").append(oid).append("\" value=\"").append(yn).append("\">");
			// The checkbox has an empty name, so it never posts a value of its own; the hidden
			// "qe_" input always carries "yes" or "no". Its id is the "qe_" id plus "_CB", which
			// is the id getFocusID returns.
			sb.append("<input ").append(flag ? "checked=\"checked\" " : "").append("type=checkbox id=\"").append(id).append("_CB\" name=\"\"").append("onChange=\"adjustCBState(this, '")
					.append(id).append("', ").append("true".equals(getProperty("refresh"))).append(")\">").append("<SCRIPT>").append("registerInput('").append(id)
					.append("', 'checkboxYN');").append("</SCRIPT>\n");
			return sb.toString();
		} else {
			// In printing mode, or when the field is not editable, the plain text "yes" or "no" is
			// returned with no form tags.
			return yn;
		}
	}

	/**
	 * Returns the JavaScript id that identifies the DOM element that should get focus when the html page that represents this macro is loaded in the
	 * browser window.
	 * 
	 * @return the JavaScript id that identifies the DOM element that may get focus
	 */
	public String getFocusID(DBLayoutDataSource source) {
		// Returns null when the field is not editable, so no focus target exists.
		return source.isEditable(m_field) ? "qe_" + source.getFormInputName(m_field) + "_CB" : null;
	}

	/**
	 * Not used here.
	 */
	public void init() throws IMException {
	}

	protected String getFieldName() {
		return IMBaseFieldManager.staticGetUiName(m_field.m_sfieldID);
	}

	protected String getValue(LayoutDataSource source) {
		return source.getValue(m_field);
	}

	/**
	 * Returns this macro's FieldPointer to identify the field we deal with here
	 */
	public FieldPointer getFieldPointer() {
		return m_field;
	}
}
