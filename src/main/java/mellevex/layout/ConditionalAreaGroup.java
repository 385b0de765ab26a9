package mellevex.layout;

import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Field values put into the texts of layout parts.
 */
public class ConditionalAreaGroup {

	private static final Pattern FIELD = Pattern.compile("\\$\\$(\\w{4})\\$\\$");

	/**
	 * Replaces each $$COLID$$ of a part's text by the URL-encoded value of that field of the
	 * source; null stays null.
	 */
	public static String substituteFields(LayoutPart part, String src, LayoutDataSource source) {
		return src == null ? null : FIELD.matcher(src).replaceAll(
				m -> Matcher.quoteReplacement(Helper.URLEncode(source.getValue(new FieldPointer("", m.group(1))))));
	}
}
