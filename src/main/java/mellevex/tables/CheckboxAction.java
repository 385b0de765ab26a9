package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.StringTokenizer;

public class CheckboxAction extends Action {

	protected String m_name;
	protected String[] m_checked;
	protected boolean m_skipEmpty = false;

	/**
	 * Creates a new CheckboxAction.
	 * 
	 * @param props the table properties
	 * @param field the DB field(s) containing the value, separated by ';'
	 * @param name the name of the checkbox input
	 * @param checked the values for which the box is checked
	 * @param skipEmpty whether empty values get a spacer instead of a checkbox
	 */
	public CheckboxAction(TableProperties props, String field, String name, String[] checked, boolean skipEmpty) {
		super(props, field);

		m_skipEmpty = skipEmpty;
		m_name = name;
		// This overrides the "BgShadow" default set by Action.
		m_bgColorClass = "BgContrast";
		m_checked = checked;
	}

	/**
	 * Creates a new CheckboxAction that does not skip empty values.
	 * 
	 * @param props the table properties
	 * @param field the DB field(s) containing the value, separated by ';'
	 * @param name the name of the checkbox input
	 * @param checked the values for which the box is checked
	 */
	public CheckboxAction(TableProperties props, String field, String name, String[] checked) {
		this(props, field, name, checked, false);
	}

	protected String getCheckbox(String name, String value, boolean checked) throws IOException {
		StringBuffer out = new StringBuffer(128);
		out.append("<INPUT TYPE=CHECKBOX NAME=\"" + name + "\"");
		// With a null value the VALUE attribute is left out entirely.
		if (value != null) {
			out.append(" VALUE=\"" + Helper.htmlEncode(value) + "\"");
		}
		if (checked) out.append(" CHECKED");
		out.append(">\n");
		return out.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getContent(IMSession session, Result r, String cellID) throws IOException {
		String s = null;

		// get value to display
		if (m_field != null) {
			// Several ';'-separated fields are joined in order with "/", so fields "a;b" with
			// values 1 and 2 give "1/2". A null field value concatenates as the text "null".
			if (m_field.indexOf(";") < 0) {
				s = r.getValue(m_field);
			} else {
				s = "";
				StringTokenizer st = new StringTokenizer(m_field, ";");
				while (st.hasMoreTokens()) {
					s += r.getValue(st.nextToken());
					if (st.hasMoreTokens()) s += "/";
				}
			}
		}
		// check state of box
		boolean checked = false;
		// A box is checked only on an exact, case-sensitive match with one of the configured
		// values.
		if (s != null && m_checked != null) {
			for (int i = 0; i < m_checked.length; i++)
				if (s.equals(m_checked[i])) {
					checked = true;
					break;
				}
		}
		// if there is no value and empty boxes are to be skipped, return spacer image as short-circuit
		if ((s == null || s.length() == 0 || s.equals("null")) && m_skipEmpty) {
			// The spacer is wrapped in SCRIPT_HEAD and SCRIPT_TAIL so that generateUpdateRow sends
			// it as script. The cellID is quoted, or false is passed when there is none.
			return SCRIPT_HEAD + "getImage2node(" + (cellID == null ? "false" : "\"" + cellID + "\"") + ",\"spacer\", 19, 17);" + SCRIPT_TAIL;
		}
		// get the checkbox
		return getCheckbox(m_name, s, checked);
	}
}
