package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A part of a layout: its string properties in the order read, written back as one XML element a
 * line, and the HTML it shows.
 */
public abstract class LayoutPart {

	private static final Pattern TAGNAME = Pattern.compile("\\s*<([\\w.-]+)");
	private static final Pattern ATTRIBUTE = Pattern.compile("\\s+([\\w.-]+)=\"([^\"]*)\"");

	protected final LayoutPart m_parent;
	/** The properties held, in the order read. */
	protected final Map<String, String> m_properties = new LinkedHashMap<String, String>();

	public LayoutPart(LayoutPart parent) {
		m_parent = parent;
	}

	/** The value held, or null; the defaults of the properties only fill the forms. */
	public String getProperty(String name) {
		return m_properties.get(name);
	}

	public String getProperty(String name, String def) {
		String value = m_properties.get(name);
		return value == null ? def : value;
	}

	/** Sets a property; an empty value removes it. */
	public void setProperty(String name, String value) throws IMException {
		checkPropertyName(name);
		if (value == null || value.length() == 0) {
			m_properties.remove(name);
		} else {
			m_properties.put(name, value);
		}
	}

	/** Throws when this part may not hold the property; any name is allowed here. */
	protected void checkPropertyName(String name) throws IMException {
	}

	public String getID() {
		return getProperty("id");
	}

	public LayoutPart getRoot() {
		return m_parent == null ? this : m_parent.getRoot();
	}

	/** The part of this id among this one and the parts below it, or null. */
	public LayoutPart getDescendant(String id) {
		return id.equals(getID()) ? this : null;
	}

	/** Checks the properties; throws an IMException naming what is wrong. */
	public void check() throws IMException {
	}

	public abstract String generateXML(String indent);

	public abstract String getPropertiesForm(String formName, IMSession session);

	/**
	 * Reads this part from its start-tag line; parts holding others read their lines from the
	 * reader.
	 */
	public abstract void parseXML(String tag, BufferedReader reader) throws IMException;

	public abstract String getNonXmlEditingHtml(String width, OperatingMode mode, LayoutDataSource source, String formMode);

	/** The element name of a start-tag line, or null. */
	public static String getTagName(String line) {
		Matcher m = TAGNAME.matcher(line);
		return m.lookingAt() ? m.group(1) : null;
	}

	/** One line: the element with the properties held. */
	protected String generateXML(String indent, String tag) {
		StringBuilder sb = new StringBuilder(indent).append('<').append(tag);
		for (Map.Entry<String, String> e : m_properties.entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"").append(Helper.htmlEncode(e.getValue())).append('"');
		}
		return sb.append("/>\n").toString();
	}

	/** Reads the properties of a one-line element; another tag or property is refused. */
	protected void parseXML(String tag, BufferedReader reader, String name) throws IMException {
		String line = tag.trim();
		if (!name.equals(getTagName(line)) || !line.endsWith("/>")) {
			throw new IMException("Expected <" + name + " .../> but read " + line);
		}
		Matcher m = ATTRIBUTE.matcher(line).region(name.length() + 1, line.length() - 2);
		while (m.lookingAt()) {
			setProperty(m.group(1), m.group(2).replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
			m.region(m.end(), line.length() - 2);
		}
		if (line.substring(m.regionStart(), line.length() - 2).trim().length() > 0) {
			throw new IMException("Malformed properties in " + line);
		}
	}

	/**
	 * A form editing the properties in the order of propsList, its inputs named p_&lt;property&gt;:
	 * text for a string default, a checkbox for a Boolean one, a select for a list of values.
	 */
	protected String getPropertiesForm(String formName, IMSession session, Map<String, Object> validProps, List<String> propsList, String extraRows) {
		StringBuilder sb = new StringBuilder("<FORM name=\"").append(formName).append("\" method=post><TABLE>\n");
		for (String name : propsList) {
			Object def = validProps.get(name);
			String held = getProperty(name);
			String input = "p_" + Helper.htmlEncode(name);
			sb.append("<TR><TD>").append(Helper.htmlEncode(name)).append("</TD><TD>");
			if (def instanceof Boolean) {
				boolean on = held == null ? (Boolean) def : "true".equals(held);
				// the hidden input after the checkbox posts "false" when the box is not checked
				sb.append("<INPUT type=checkbox name=\"").append(input).append("\" value=true").append(on ? " checked" : "")
						.append("><INPUT type=hidden name=\"").append(input).append("\" value=false>");
			} else if (def instanceof List) {
				sb.append("<SELECT name=\"").append(input).append("\">");
				for (Object value : (List<?>) def) {
					sb.append("<OPTION").append(value.equals(held) ? " selected>" : ">").append(Helper.htmlEncode(value.toString())).append("</OPTION>");
				}
				sb.append("</SELECT>");
			} else {
				sb.append("<INPUT type=text name=\"").append(input).append("\" value=\"").append(Helper.htmlEncode(held == null ? String.valueOf(def) : held)).append("\">");
			}
			sb.append("</TD></TR>\n");
		}
		if (extraRows != null) sb.append(extraRows);
		return sb.append("</TABLE><INPUT type=submit name=cOp value=Save></FORM>\n").toString();
	}
}
