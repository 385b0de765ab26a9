package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Iframe extends ChildlessLayoutPart {
	public static final String TAG = "iframe";
	private static final String URL = "URL";
	private static final String SHOULDCACHE = "shouldCache";
	private static final String STATIC = "static";
	/**
	 * VALIDPROPS holds each property's default, and PROPSLIST fixes the order on the properties
	 * form. Every property must be added to both.
	 */
	private static final Map<String, Object> VALIDPROPS = new HashMap<String, Object>();
	private static final List<String> PROPSLIST = new ArrayList<String>();
	static {
		VALIDPROPS.put(URL, "");
		PROPSLIST.add(URL);
		VALIDPROPS.put(SHOULDCACHE, new Boolean(true));
		PROPSLIST.add(SHOULDCACHE);
		VALIDPROPS.put(STATIC, new Boolean(true));
		PROPSLIST.add(STATIC);
		VALIDPROPS.put("id", "");
		PROPSLIST.add("id");
	}

	public Iframe(LayoutPart parent) {
		super(parent, VALIDPROPS);
	}

	public String generateXML(String indent) {
		return generateXML(indent, TAG);
	}

    /**
     * Returns the HTML for the iframe which is not part of the XML data.
     * A static iframe is rendered directly, otherwise a placeholder div and a script creating an IMIframe.
     * @param width
     * @param mode indicates whether we are in editing mode or not
     * @param ds the data source used to substitute fields in the URL
     * @param formMode
     * @return the generated HTML
     */
    public String getNonXmlEditingHtml(String width, OperatingMode mode, LayoutDataSource ds, String formMode) {

        StringBuilder html = new StringBuilder(1024);

        // Only the string "true" renders a plain iframe. Any other value takes the script path.
        if("true".equals(getProperty(STATIC))) {
            // Fields from ds are substituted into the URL before HTML encoding.
            return "<iframe src=\"" + 
                Helper.htmlEncode(ConditionalAreaGroup.substituteFields(this, getProperty(URL), ds)) + 
                "\" style=\"height: 100%; width: 100%;\" " +
                "frameBorder=\"0\"></iframe>";
        }

        // The div id must match the first IMIframe argument so the script can find its
        // placeholder.
        html.append("<div id=\"").append(getID()).append("\" style=\"height: 100%; width: 100%;\"></div>\n");

        html.append("<SCRIPT>");
        // The SHOULDCACHE value is inserted unquoted as a script literal and defaults to true.
        html.append("\n\tnew IMIframe('" + getID() + "', '" + 
                    JSHelper.jsEncode(ConditionalAreaGroup.substituteFields(this, getProperty(URL), ds)) + "', " + 
                    getProperty(SHOULDCACHE, "true") + ");\n\tvar tc;");
        html.append("</SCRIPT>\n\n");

        return html.toString();
    }

	public String getPropertiesForm(String formName, IMSession session) {
		return getPropertiesForm(formName, session, VALIDPROPS, PROPSLIST, null);
 	}

	public void parseXML(String tag, BufferedReader br) throws IMException {
		parseXML(tag, br, TAG);
	}

 	public void check() throws IMException {
 		super.check();

        String id = getID();
        // The same ID is passed as both the first and second argument.
        TabArea.checkID(getID(), id, "id");
   }

}
