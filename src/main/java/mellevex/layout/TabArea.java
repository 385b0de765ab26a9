package mellevex.layout;

import mellevex.exception.IMException;

import java.util.regex.Pattern;

/**
 * The ids that layout parts give their page elements.
 */
public class TabArea {

	private static final Pattern DOM_ID = Pattern.compile("[A-Za-z][\\w:.-]*");

	/** Throws when id, the new value of a part's id property, is no usable element id. */
	public static void checkID(String oldID, String id, String property) throws IMException {
		if (id == null || !DOM_ID.matcher(id).matches()) {
			throw new IMException("Invalid value of property \"" + property + "\": " + id);
		}
	}
}
