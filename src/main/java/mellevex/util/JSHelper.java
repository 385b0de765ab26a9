package mellevex.util;

import mellevex.imsession.IMSession;

import java.util.Properties;
import java.util.TreeSet;

/**
 * Values written into the pages' scripts.
 */
public class JSHelper
{
    /** A string as a JSON (and JavaScript) string literal; null gives null. */
    public static String toJSON(String s)
    {
        if (s == null)
        {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray())
        {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            // Escaping '<' keeps "</script>" in a value from ending the script.
            else if (c < 0x20 || c == '<') sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    public static String toJSON(String[] values)
    {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.length; i++)
        {
            sb.append(i > 0 ? "," : "").append(toJSON(values[i]));
        }
        return sb.append(']').toString();
    }

    public static String toJSON(Character c)
    {
        return toJSON(c == null ? null : c.toString());
    }

    /** An object of the properties' names and values, names in order. */
    public static String toJSON(Properties props)
    {
        StringBuilder sb = new StringBuilder("{");
        for (String name : new TreeSet<>(props.stringPropertyNames()))
        {
            sb.append(sb.length() > 1 ? "," : "").append(toJSON(name)).append(':').append(toJSON(props.getProperty(name)));
        }
        return sb.append('}').toString();
    }

    /**
     * A script writing a button: the text of the message key label, titled by the text of the key
     * title; a disabled one is greyed.
     */
    public static String getJsLocalizedButton(String label, String title, boolean disabled)
    {
        return "<SCRIPT>document.write('<SPAN class=\"button" + (disabled ? " disabled" : "") + "\" title=\""
               + jsEncode(Helper.htmlEncode(LocalizedMessage.getSimpleMessage(title))) + "\">"
               + jsEncode(Helper.htmlEncode(LocalizedMessage.getSimpleMessage(label))) + "</SPAN>');</SCRIPT>";
    }

    /** A script writing a button of the image at that path, titled. */
    public static String getJsButton(IMSession session, String image, String title)
    {
        return "<SCRIPT>document.write('<IMG src=\"" + jsEncode(image) + "\" border=0 title=\""
               + jsEncode(Helper.htmlEncode(title)) + "\">');</SCRIPT>";
    }

    /** A text for use inside a quoted script string. */
    public static String jsEncode(String s)
    {
        String json = toJSON(s == null ? "" : s);
        return json.substring(1, json.length() - 1).replace("'", "\\'");
    }
}
