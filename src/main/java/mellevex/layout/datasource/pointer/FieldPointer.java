package mellevex.layout.datasource.pointer;

import mellevex.layout.LayoutPart;

/**
 * Points at a field of a table: the table name and the field id.
 */
public class FieldPointer {

	public final String m_stable;
	public final String m_sfieldID;

	public FieldPointer(String table, String colid) {
		m_stable = table;
		m_sfieldID = colid;
	}

	/** The field a part's content names: "table_COLID", split at the first underscore; without one, the column alone. */
	public FieldPointer(LayoutPart part, String content) {
		this(content.indexOf('_') < 0 ? "" : content.substring(0, content.indexOf('_')), content.substring(content.indexOf('_') + 1));
	}

	public FieldPointer(FieldPointer pointer) {
		this(pointer.m_stable, pointer.m_sfieldID);
	}

	/** Each character a base-36 digit, given as the character of its value: "a" gives (char) 10. */
	public static String maxRadDecode(String encoded) {
		StringBuilder decoded = new StringBuilder();
		for (char c : encoded.toCharArray()) {
			decoded.append((char) Character.digit(c, Character.MAX_RADIX));
		}
		return decoded.toString();
	}
}
