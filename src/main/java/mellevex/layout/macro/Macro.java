package mellevex.layout.macro;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.ChildlessLayoutPart;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A layout part named in a layout by its simple class name, holding any property, that shows its
 * HTML by the operating mode and the values of a data source.
 */
public abstract class Macro extends ChildlessLayoutPart {

	public static final OperatingMode EDITING = new OperatingMode("editing", null);
	/** Values shown, not edited. */
	public static final OperatingMode PRINTING = new OperatingMode("printing", null);
	public static final OperatingMode PRINTFRIENDLY = new OperatingMode("printfriendly", null);
	public static final OperatingMode VIEWEREDITING = new OperatingMode("viewerediting", EDITING);
	public static final OperatingMode BATCHAPPROVING = new OperatingMode("batchapproving", EDITING);

	public Macro(LayoutPart parent) {
		super(parent, null);
	}

	public abstract void checkProperties() throws IMException;

	public abstract void init() throws IMException;

	/** Names each mandatory field without a value to the validator. */
	public abstract void checkMandatory(Validator validator);

	public abstract String getHtml(String indent, OperatingMode mode, LayoutDataSource source, String input);

	public boolean isVisible(OperatingMode mode, LayoutDataSource source) {
		return true;
	}

	public void check() throws IMException {
		super.check();
		checkProperties();
	}

	public String getNonXmlEditingHtml(String width, OperatingMode mode, LayoutDataSource source, String formMode) {
		return isVisible(mode, source) ? getHtml("", mode, source, null) : "";
	}

	public String generateXML(String indent) {
		return generateXML(indent, getClass().getSimpleName());
	}

	public void parseXML(String tag, BufferedReader reader) throws IMException {
		parseXML(tag, reader, getClass().getSimpleName());
	}

	/** The form of the properties held. */
	public String getPropertiesForm(String formName, IMSession session) {
		Map<String, Object> held = new HashMap<String, Object>(m_properties);
		return getPropertiesForm(formName, session, held, new ArrayList<String>(m_properties.keySet()), null);
	}

	protected static void append(StringBuilder sb, String... parts) {
		for (String part : parts) {
			sb.append(part);
		}
	}

	protected static String indent(String indent) {
		return indent + "  ";
	}

	protected static String unIndent(String indent) {
		return indent.length() < 2 ? "" : indent.substring(2);
	}
}
