package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.io.IOException;

/**
 * this abstract class holds the contents of a cell in a CachedTable object and is also responsible for its formatting.
 * 
 */
public abstract class Cell {

	/**
	 * Encodes the given string, interpreted as code for a script or a text, into an update code fragment for insertion into the given cell's unique location in a
	 * static HTML document. The resulting string is the JSON representation of a 3-element array as follows: <br/>
	 * [0] String: id of the TD to find the cell to be updated in
	 * [1] char prefix: one of "T" or "S":<br/>
	 *     "T": [2] code as given<br/>
	 *     "S": [2] code minus surrounding script tags<br/>
	 * @param elemID the element to insert the code code in
	 * @param code <dl><dt>Text code pattern: </dt>content WITHOUT script tags, may/must then be inserted inside TDs<dd></dd></dl>
	 *        <dl><dt>Script code pattern: </dt>content WITH script tags</dd></dl>
	 * @return the JSON array to push onto the update stack
	 */
	protected String generateUpdateRow(String elemID, String code) {
		String cs;
		String k = "T";
		// Script form requires both exact markers. For example, "<SCRIPT>f();</SCRIPT>\n" in cell
		// "A3" gives ["A3","S","f();"]. Anything else is sent unchanged with kind "T". The code
		// must not be null.
		if ((code.startsWith(Action.SCRIPT_HEAD) && code.endsWith(Action.SCRIPT_TAIL))) {
			k = "S";
			cs = code.substring(Action.SCRIPT_HEAD.length());
			cs = cs.substring(0, cs.length() - Action.SCRIPT_TAIL.length());
		} else {
			cs = code;
		}
		return JSHelper.toJSON(new String[] {elemID, k, cs});
	}

	/** pointer to owning TableDescriptor */
	TableDescriptor m_descriptor = null;

	/** the field used to get the data for this cell */
	String m_field = null;

	/**
	 * Constructor for subclasses.
	 * 
	 * 
	 * @param field the DB field to get data from
	 */
	protected Cell(String field) {
		m_descriptor = null;
		m_field = field;
	}

	/**
	 * Constructor for subclasses.
	 * 
	 * @param descriptor the TableDescriptor
	 * @param field the DB field to get data from
	 */
	protected Cell(TableDescriptor descriptor, String field) {
		m_descriptor = descriptor;
		m_field = field;
	}

	/**
	 * sets the TableDescriptor holding this cell.
	 * 
	 * @param d the new TableDescriptor
	 */
	public void setTableDescriptor(TableDescriptor d) {
		m_descriptor = d;
	}

	/**
	 * returns the number of columns in the CachedTable displayed in this cell (used to determine when several cells have to skip rendering due to colspan).
	 * 
	 * @return the number of columns
	 */
	public int getColspan() {
		// Default span is one column; wider cells override this.
		return 1;
	}

	/**
	 * Convenience method that may be used by subclasses which do not need styling and 'inversive HTML code'.
	 * 
	 * @param session the session holding out and language
	 * @param r the Result containing our current rset
	 * @param c pass through to {@link #print(IMSession, Result, Result, int, int, int)}
	 * @param ix pass through to {@link #print(IMSession, Result, Result, int, int, int)}
	 * @see #print(IMSession, Result, Result, int, int, int)
	 */
	public void print(IMSession session, Result r, int c, int ix)
			throws IOException {
		// Style 0 selects the normal case, and there is no second Result to compare with.
		print(session, r, null, 0, c, ix);
	}

	/**
	 * prints the content of the table element in question.
	 *
	 * @param session the session holding out and language
	 * @param r the Result containing our current rset
	 * @param r1 a second Result object if needed (i.e. for differences), may be <code>null</code>
	 * @param action 0 - 'normal' case, 1 - printing extended (next to any button for details) style, 2 - printing action, 4 - printing CSS for last cell in a group (with
	 *            extra padding)
	 * @param c the column number
	 * @param ix the row number
	 */
	public abstract void print(IMSession session, Result r, Result r1, int action, int c, int ix) throws IOException;

	/**
	 * prints the HTML needed to update the cell content via AJAX.
	 * 
	 * @param session the session holding out and language
	 * @param r the Result containing our current rset
	 * @param r1 a second Result object if needed (i.e. for differences), may be <code>null</code>
	 * @param c pass through
	 * @param ix pass through
	 * 
	 * @throws IOException
	 */
	public abstract void printAJAX(IMSession session, Result r, Result r1, int c, int ix) throws IOException;

	/** css class prefix for styles in use: PREFIX + style [+ " " + extra]. Only used in this class. */
	private static final String CSS_PREFIX = "X";

	/** Style code for cell printing. */
	public static final int STYLE_EXTENDED = 1;
	/** Style code for cell printing. */
	public static final int STYLE_ACTION = 2;
	/** Style code for cell printing. */
	public static final int STYLE_GROUP_LAST = 4;

	/**
	 * Get the part of the style information that makes this CSS class belong to some other style class to be used in all cases.
	 * 
	 * @return Style string for a TD element that one can get to make it "X&lt;style&gt; base_style".
	 * @param style The style code that with "X" prepended makes a base style class name. The style code may encode a sum of more than one {@code STYLE_*} constants.
	 */
	protected static String getStylePart(int style) {
		return getStylePart(style, null);
	}

	/**
	 * Get the style string passed by the caller with a prepended string comprised of "X&lt;style&gt; " added.
	 * 
	 * @return Style string for a TD element that on can get the class string to use for an element with the given stylecode.
	 * @param style The style bit mask that discerns different styles used in CSS to be used with action cells. {@code X1}, {@code X2} signal action fields (links).
	 * @param optionalStyle The user defined style string that is added to all styles.
	 */
	protected static String getStylePart(int style, String optionalStyle) {
		// For example, getStylePart(3, "foo") gives ` class="X3 foo" `. The surrounding spaces let
		// it be spliced straight into a tag.
		return " class=\"" + CSS_PREFIX + style + (optionalStyle == null ? "" : " " + optionalStyle) + "\" ";
	}

	protected static int getStyle(boolean ae, boolean printExtended, boolean printAction, boolean isInGroup) {
		// With ae false the result is always 0, whatever the other flags are.
		if (!ae) return 0;
		int i = 0;
		// Flags add as bits: extended plus group-last gives 5, so the class is "X5".
		if (printExtended) i += STYLE_EXTENDED;
		if (printAction) i += STYLE_ACTION;
		if (isInGroup) i += STYLE_GROUP_LAST;
		return i;
	}

	/**
	 * Converts the non-negative number {@code d} to a sequence of upper case letters: 0..25 map to "A".."Z", 26 maps to "AA" and so on.
	 * 
	 * @return String of letters A..Z.
	 * @param d The number to convert.
	 */
	private static String int2Letters(int d) {
		// This is bijective base 26 with no zero digit: 25 gives "Z", 27 gives "AB", 701 gives
		// "ZZ", and 702 gives "AAA". d must not be negative, which colRow2ID ensures.
		if (d < 26) return "" + (char) (('A') + d);
		else return int2Letters(d / 26 - 1) + int2Letters(d % 26);
	}

	/**
	 * Creates a string that indicates the cell position. The resulting id string consists of the column as letters <code>[A-Z]+</code> followed by the row
	 * number.
	 * 
	 * @param c The column number.
	 * @param r The row number
	 * @return an id for the cell identified by (c,r) or <code>null</code> if at least one parameter is negative.
	 */
	public static String colRow2ID(int c, int r) {
		if (c < 0 || r < 0) return null;
		// For example, column 27 and row 5 give "AB5".
		return int2Letters(c) + r;
	}

	/**
	 * Extracts the row string embedded in a cell id. Used in AJAX update decision.
	 * 
	 * @param cellID A cell position string, see {@link #colRow2ID(int, int)}.
	 * @return The number of the row that the {@code cellID} belongs to or -1 on error.
	 */
	public static int id2Row(String cellID) {
		int row = -1;

		int rowPart = 0;
		// skip letters of containing cell
		while (cellID.charAt(rowPart) < '0' || cellID.charAt(rowPart) > '9') { // no regex
			rowPart++;
		}

		try {
			row = Integer.parseInt(cellID.substring(rowPart));
		} catch (NumberFormatException e) {
			// On a parse failure the error is only logged, and -1 is returned.
			Helper.DEBUG("Cell.id2Row", "failed to get row number from cellID " + cellID);
		}
		return row;
	}

	/**
	 * Creates an ID attribute for the TD in question that will be replaced by AJAX.
	 */
	public static String getTDIDTag(String pref, int colNo, int rowNo) {
		// A negative position gives an empty string, so the TD gets no id attribute.
		if (colNo < 0 || rowNo < 0) return "";
		return " id=\"" + pref + Cell.colRow2ID(colNo, rowNo) + "\"";
	}

}
