package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.macro.input.InputMacro;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The root of a layout: the file &lt;name&gt;.xml in LAYOUT_DIR, an element a line, its parts
 * between &lt;layout&gt; and &lt;/layout&gt;. A macro's tag is its simple class name, another
 * part's its TAG.
 */
public class Layout extends LayoutPart {

	public static final String TAG = "layout";
	private static final String[] MACRO_PACKAGES = {"input", "button", "complex"};
	/** The parts other than macros, each named by its TAG. */
	private static final String[] PART_CLASSES = {"mellevex.layout.Iframe", "mellevex.layout.TimeLine", "mellevex.layout.StudyElementIterator"};

	private final List<LayoutPart> m_parts = new ArrayList<LayoutPart>();

	public Layout() {
		super(null);
	}

	/** The path of a file in LAYOUT_DIR; only the last element of the name counts. */
	public static String getPath(String fileName) {
		return new File(IMEnvBase.getEnv("LAYOUT_DIR"), new File(fileName).getName()).getPath();
	}

	/** Reads the layout of this name. */
	public static Layout load(String name) throws IMException, IOException {
		try (BufferedReader reader = new BufferedReader(new FileReader(getPath(name + ".xml")))) {
			Layout layout = new Layout();
			layout.parseXML(reader.readLine(), reader);
			return layout;
		}
	}

	/** Writes the layout under this name. */
	public void save(String name) throws IOException {
		Helper.writeTextFile(getPath(name + ".xml"), generateXML(""));
	}

	public void parseXML(String tag, BufferedReader reader) throws IMException {
		if (tag == null || !("<" + TAG + ">").equals(tag.trim())) {
			throw new IMException("Expected <" + TAG + "> but read " + tag);
		}
		try {
			for (String line = reader.readLine(); !("</" + TAG + ">").equals(line == null ? null : line.trim()); line = reader.readLine()) {
				if (line == null) throw new IMException("Missing </" + TAG + ">");
				if (line.trim().length() == 0) continue;
				LayoutPart part = createPart(getTagName(line));
				part.parseXML(line, reader);
				m_parts.add(part);
			}
		} catch (IOException e) {
			throw new IMException(e.toString());
		}
	}

	/** The part a tag names: a macro by its simple class name, another part by its TAG. */
	private LayoutPart createPart(String tag) throws IMException {
		try {
			for (String pkg : MACRO_PACKAGES) {
				Class<?> c = findClass("mellevex.layout.macro." + pkg + "." + tag);
				if (c != null && Macro.class.isAssignableFrom(c)) {
					return (LayoutPart) c.getConstructor(LayoutPart.class).newInstance(this);
				}
			}
			for (String name : PART_CLASSES) {
				Class<?> c = findClass(name);
				if (c != null && c.getField("TAG").get(null).equals(tag)) {
					return (LayoutPart) c.getConstructor(LayoutPart.class).newInstance(this);
				}
			}
		} catch (ReflectiveOperationException e) {
			Helper.DEBUG("Layout", Helper.toString(e));
		}
		throw new IMException("Unknown tag <" + tag + ">");
	}

	private static Class<?> findClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public LayoutPart getDescendant(String id) {
		for (LayoutPart part : m_parts) {
			LayoutPart found = part.getDescendant(id);
			if (found != null) return found;
		}
		return null;
	}

	/** The first part of a class, or null. */
	public LayoutPart getFirstPart(Class<? extends LayoutPart> type) {
		for (LayoutPart part : m_parts) {
			if (type.isInstance(part)) return part;
		}
		return null;
	}

	/** Checks every part. */
	public void check() throws IMException {
		for (LayoutPart part : m_parts) {
			part.check();
		}
	}

	public void init() throws IMException {
		for (LayoutPart part : m_parts) {
			if (part instanceof Macro) ((Macro) part).init();
		}
	}

	public void checkMandatory(Validator validator) {
		for (LayoutPart part : m_parts) {
			if (part instanceof Macro) ((Macro) part).checkMandatory(validator);
		}
	}

	/** The first input's element to get the focus, or null. */
	public String getFocusID(DBLayoutDataSource source) {
		for (LayoutPart part : m_parts) {
			String id = part instanceof InputMacro ? ((InputMacro) part).getFocusID(source) : null;
			if (id != null) return id;
		}
		return null;
	}

	public String generateXML(String indent) {
		StringBuilder sb = new StringBuilder(indent).append("<" + TAG + ">\n");
		for (LayoutPart part : m_parts) {
			sb.append(part.generateXML(indent + "  "));
		}
		return sb.append(indent).append("</" + TAG + ">\n").toString();
	}

	/** The root holds no properties. */
	public String getPropertiesForm(String formName, IMSession session) {
		return "";
	}

	/** The parts in order, a row each, an input's field name beside it. */
	public String getNonXmlEditingHtml(String width, OperatingMode mode, LayoutDataSource source, String formMode) {
		StringBuilder sb = new StringBuilder("<TABLE width=\"").append(width).append("\">\n");
		for (LayoutPart part : m_parts) {
			String label = part instanceof InputMacro ? Helper.htmlEncode(((InputMacro) part).getLabel()) : "";
			sb.append("<TR><TD>").append(label).append("</TD><TD>").append(part.getNonXmlEditingHtml(width, mode, source, formMode)).append("</TD></TR>\n");
		}
		return sb.append("</TABLE>\n").toString();
	}
}
