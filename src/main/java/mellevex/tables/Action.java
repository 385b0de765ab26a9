package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * this class provides static content and action inside a table cell.
 * 
 */
public abstract class Action {
	/**
	 * generateUpdateRow strips these markers only when content starts with exactly SCRIPT_HEAD and
	 * ends with exactly SCRIPT_TAIL, including its newline.
	 */
	public static final String SCRIPT_HEAD = "<SCRIPT>";
	public static final String SCRIPT_TAIL = "</SCRIPT>\n"; // do NOT change, used to decode in Cell.generateUpdateRow()
	protected TableProperties m_properties;
	protected String m_bgColorClass;
	protected String m_field;
	protected boolean m_isRefreshing = false;

	/**
	 * Creates a new Action.
	 * 
	 * @param properties TableProperties associated with TableDescriptor referencing this
	 * @param field the DB field containing the content
	 */
	public Action(TableProperties properties, String field) {
		m_properties = properties;
		m_field = field;
		// This is the default class; subclasses may override it in their constructors.
		m_bgColorClass = "BgShadow";
	}

	/**
	 * sets the BG color class of cells containing this action.
	 * 
	 * @param c_css the CSS class name
	 */
	public void setBgColorClass(String c_css) {
		m_bgColorClass = c_css;
	}

	/**
	 * returns the content of this action.
	 * 
	 * @param session the session holding out and language
	 * @param r the Result containing our current rset
	 * @param cellID the id of the cell, may be <code>null</code>
	 * 
	 * @return the content
	 */
	public abstract String getContent(IMSession session, Result r, String cellID) throws IOException;

	/**
	 * returns the content of this action.
	 * 
	 * @param session the session holding out and language
	 * @param r the Result containing our current rset
	 * 
	 * @return the content
	 */
	public String getContent(IMSession session, Result r) throws IOException {
		return getContent(session, r, null);
	}

	/**
	 * prints the TD element.
	 * 
	 * @param session the session holding out and language
	 * @param r the Result containing our current rset
	 * @param r1 a second Result object, not used here
	 * @param tdAttr attributes appended to the TD tag
	 * @param c the column number
	 * @param ix the row number
	 * 
	 * @see Cell#print(IMSession, Result, Result, int, int, int)
	 */
	public void printTD(IMSession session, Result r, Result r1, String tdAttr, int c, int ix) throws IOException {
		// A missing idPrefix means no prefix. The same prefix goes into both the TD id and the
		// cellID handed to getContent, so the two ids agree; a negative position gives neither.
		String pref = m_properties.getExtraProperty("idPrefix");
		if (pref == null) pref = "";
		// The TD gets an id only when refreshing, and getTDIDTag gives none for a negative column
		// or row.
		session.out.println("<TD" + tdAttr + " nowrap" + (m_isRefreshing ? Cell.getTDIDTag(pref, c, ix) : "") + ">");
		String id = Cell.colRow2ID(c, ix);
		session.out.println(this.getContent(session, r, id == null ? null : pref + id));
		session.out.print("</TD>");
	}
}
