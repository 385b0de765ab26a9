/*
 * Renders a result field as HTML, either as encoded plain text or wrapped in a link. Plain text
 * comes back when the row has no SYUI, the "Rights" setting lacks "O", or STAT starts with "-".
 * Single-row results and folder worklists link to the getpbs URL only when NIMG is positive. Rows
 * whose record source is LOCAL get a JavaScript redirect instead.
 */
package mellevex.types.string;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.GetpbsToolbox;
import mellevex.tables.Result;
import mellevex.tables.SingleRowResult;
import mellevex.util.Helper;
import mellevex.util.IMKey;

import java.util.Properties;

public class IMTypePANM extends IMTypePN {

    public String displayFieldText(String name, String type, Result result, Properties sets) {
        return super.displayText(name);
    }

    @Override
    public String displayField(String name, String type, Result result, Properties sets, IMSession session) {
        String text = Helper.htmlEncode(displayFieldText(name, null, result, sets));
        if (result == null || sets == null) {
            return super.displayField(name, type, result, sets, session);
        }

        long count = 0;

        try {
            // A missing NIMG reads as "0", and an unparsable one leaves count at 0, so neither
            // case produces a getpbs link.
            count = Long.parseLong(result.getValue("NIMG", "0"));
        } catch (Throwable t) {}

        String syui = result.getValue("SYUI");
        String stat = result.getValue("STAT", "--");
        String rights = sets.getProperty("Rights");

        if (null == syui || -1 == rights.indexOf("O") || stat.startsWith("-")) {
            return text;
        } else {
            // The study key is derived from both SYUI and the session id, so the link only carries
            // meaning within this session.
            String key = "&cKey=" + Helper.URLEncodeUTF8(IMKey.genStudyKey(syui, session._sid));
            String getpbs = GetpbsToolbox.getURLforGetpbs();
            String source = result.getRecordSource();


            if (result instanceof SingleRowResult || ((result instanceof WorklistResult) && ((WorklistResult) result).isFolder())) {
                if (count > 0) {
                    return "<A href=\".." + getpbs + "?cGr=" + Helper.URLEncodeUTF8(syui) + key + "\">" + text + "</A>";
                } else {
                    return text;
                }
            } else if ("LOCAL".equals(source)) {
                String relev = sets.getProperty("Relev");
                String relevParam = sets.getProperty("RelevParams");
                String backParam = sets.getProperty("BackParams");

                // Empty text becomes &nbsp; so the anchor still has clickable content.
                if ("".equals(text)) {
                    text = "&nbsp;";
                }

                if (relev != null) {
                    // With "Relev" set, LOCAL rows get the same getpbs link as single rows rather
                    // than the JavaScript redirect.
                    return count > 0 ? "<A href=\".." + getpbs + "?cGr=" + Helper.URLEncodeUTF8(syui) + key + "\">" + text + "</A>" : text;
                }

                if (null == backParam) {
                    backParam = "";
                }

                String goParam = backParam + ((null != relevParam) ? relevParam : "");
                String params = "3";

                // The SuppressLocalOnly GUI setting switches the call from redirPage_prior3 to
                // redirPage_prior2.
                if ("true".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "SuppressLocalOnly", "false"))) {
                    params = "2";
                }

                // SYUI is escaped because it sits inside a JavaScript string inside a
                // single-quoted HTML attribute.
                return "<A href='JavaScript: redirPage_prior" + params + "(\"" + jsStringEncode(syui) + "\")'>" + text + "</A>";
            } else {
                return text;
            }
        }
    }

    private static String jsStringEncode(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '.' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
