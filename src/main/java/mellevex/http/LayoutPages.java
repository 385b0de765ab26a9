/*
 * Serves three layout pages, each working on a layout that Layout.load reads by name. edit loads
 * the "edit" layout over a StudyDataSource and copies posted qe_ values that changed into the
 * source. On Save it checks mandatory fields, stores the changes or reports what is missing, then
 * renders the layout as a form or in print mode. layoutEdit applies posted p_ properties to one
 * part, then checks and saves the layout, and shows the layout file's XML with each part id turned
 * into a link. range writes a JSON array of value/description pairs, read from a text file or from
 * a database column.
 */
package mellevex.http;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.layout.Layout;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.StudyDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

/**
 * The layout pages: a study edited through the layout edit.xml, a layout's parts and their
 * properties, and the values a multi-value input offers.
 */
class LayoutPages
{
    /**
     * The pattern runs over the text after Helper.htmlEncode, so an attribute appears as
     * id=&quot;...&quot;. Group 1 stops at the first '&', so an id holding an encoded character
     * does not match and stays unlinked.
     */
    private static final Pattern PART_ID = Pattern.compile("id=&quot;([^&]+)&quot;");

    /**
     * Leaves BODY open, so every caller ends its output with </BODY></HTML>.
     */
    private static void head(IMSession session, String title)
    {
        session.out.println("<HTML><HEAD><TITLE>" + Helper.htmlEncode(title) + "</TITLE>"
                            + "<SCRIPT src=\"/scripts/layout.js\"></SCRIPT></HEAD><BODY>");
    }

    /**
     * edit.jsp?cStudy=uid: the study through edit.xml in a form; cPrintFriendly=true shows it
     * without one. Posted qe_ values differing from the study's stored ones are shown, and stored on
     * cOp=Save once no mandatory field is empty.
     */
    static void edit(IMSession session, HttpServletResponse response) throws Exception
    {
        IMRequest rq = session.imRequest;
        // Only the exact string "true" selects print mode; any other value, or none, gives the
        // editable form.
        boolean printFriendly = "true".equals(rq.getVal("cPrintFriendly"));
        StudyDataSource source = new StudyDataSource(session, rq.getVal("cStudy"));
        Layout layout = Layout.load("edit");
        layout.check();
        layout.init();
        // Collects only fields whose posted value differs from the source, in iteration order;
        // these are all that store() receives.
        Map<String, String> changes = new LinkedHashMap<>();
        for (String name : rq.getParameters().keySet())
        {
            String value = rq.getVal(name);
            // The field id is everything after the first '_' at or after index 3, so
            // "qe_0_PATNAME" gives "PATNAME". If there is no such '_', indexOf returns -1 and the
            // whole name is used. It is computed for every parameter, prefixed or not, and never
            // throws.
            String fid = name.substring(name.indexOf('_', 3) + 1);
            if (name.startsWith("qe_") && !value.equals(source.getValue(new FieldPointer("", fid)))
                && source.isEditable(new FieldPointer("", fid)))
            {
                // Updating the source here means validation and the rendered page both see the
                // posted values, even when nothing is stored.
                source.setValue(fid, value);
                changes.put(fid, value);
            }
        }
        String message = null;
        // In print mode a Save is ignored, but changed values still show.
        if ("Save".equals(rq.getVal("cOp")) && !printFriendly)
        {
            Validator validator = new Validator(source);
            layout.checkMandatory(validator);
            // When any mandatory field is empty, nothing is stored. The page still shows the
            // posted values, with the missing field names listed.
            if (validator.getMissingFields().isEmpty())
            {
                source.store(changes);
            }
            else
            {
                message = LocalizedMessage.getSimpleMessage("MANDATORY_MISSING") + " "
                          + String.join(", ", validator.getMissingFields());
            }
        }
        head(session, rq.getVal("cStudy"));
        if (message != null)
        {
            session.out.println("<P class=error>" + Helper.htmlEncode(message) + "</P>");
        }
        if (printFriendly)
        {
            session.out.println(layout.getNonXmlEditingHtml("100%", Macro.PRINTFRIENDLY, source, null));
        }
        else
        {
            session.out.println("<FORM name=editForm method=post>");
            session.out.println(layout.getNonXmlEditingHtml("100%", Macro.EDITING, source, null));
            session.out.println("<INPUT type=submit name=cOp value=Save></FORM>");
            // focusInput only gets a script when getFocusID returns a field. JSHelper.toJSON turns
            // the id into a JavaScript literal.
            String focus = layout.getFocusID(source);
            if (focus != null)
            {
                session.out.println("<SCRIPT>addLoadEvent(function(){ focusInput(" + JSHelper.toJSON(focus) + "); }, 9);</SCRIPT>");
            }
        }
        session.out.println("</BODY></HTML>");
    }

    /**
     * layoutedit.jsp?cLayout=name: the layout's XML, each part id linking to &amp;cPart=id and its
     * properties form. Posting it sets the properties and checks the layout: a refusal is shown
     * and the file kept, else the file is rewritten.
     */
    static void layoutEdit(IMSession session, HttpServletResponse response) throws Exception
    {
        IMRequest rq = session.imRequest;
        String name = rq.getVal("cLayout");
        Layout layout = Layout.load(name);
        // part is null when cPart is absent or getDescendant finds no match; both the save and the
        // properties form depend on it.
        LayoutPart part = rq.getVal("cPart") == null ? null : layout.getDescendant(rq.getVal("cPart"));
        head(session, name);
        if (part != null && "Save".equals(rq.getVal("cOp")))
        {
            try
            {
                for (String param : rq.getParameters().keySet())
                {
                    // Each p_<name> parameter sets property <name> on the in-memory layout. If
                    // check or save throws, the file keeps its old content. The XML below is then
                    // read back unchanged, while the properties form shows the values just posted.
                    if (param.startsWith("p_")) part.setProperty(param.substring(2), rq.getVal(param));
                }
                layout.check();
                layout.save(name);
            }
            catch (IMException e)
            {
                session.out.println("<P class=error>" + Helper.htmlEncode(e.getMessage()) + "</P>");
            }
        }
        // The file is read after any save, so the listing shows what is on disk. It is encoded so
        // the PRE shows it as text.
        Matcher m = PART_ID.matcher(Helper.htmlEncode(Helper.readTextFile(Layout.getPath(name + ".xml"))));
        StringBuffer xml = new StringBuffer();
        while (m.find())
        {
            String link = "?cLayout=" + Helper.URLEncode(name) + "&amp;cPart=" + Helper.URLEncode(m.group(1));
            // quoteReplacement keeps any '$' or '\' in an id from being read as a group reference.
            m.appendReplacement(xml, Matcher.quoteReplacement("id=&quot;<A href=\"" + link + "\">" + m.group(1) + "</A>&quot;"));
        }
        // Copies the text after the last matched id.
        m.appendTail(xml);
        session.out.println("<PRE>" + xml + "</PRE>");
        if (part != null)
        {
            session.out.println(part.getPropertiesForm("propertiesForm", session));
        }
        session.out.println("</BODY></HTML>");
    }

    /**
     * range.jsp?cFile=file: JSON [[value, description], …] of the file's lines (value, tab,
     * description); range.jsp?cField=table_COLID_instance: the distinct values of a column of the
     * fields table, else none.
     */
    static void range(IMSession session, HttpServletResponse response) throws Exception
    {
        response.setContentType("application/json");
        StringJoiner json = new StringJoiner(",", "[", "]");
        String file = session.imRequest.getVal("cFile");
        if (file != null)
        {
            // A null result from the read is treated as an empty file. Lines are split on both \n
            // and \r\n.
            String text = Helper.readTextFileUTF8(Layout.getPath(file));
            for (String line : text == null ? new String[0] : text.split("\r?\n"))
            {
                String[] value = line.split("\t", 2);
                // Empty lines are skipped. "M\tMale" gives ["M","Male"]. Only the first tab
                // splits, so later tabs stay in the description. "X" with no tab gives ["X",""].
                if (line.length() > 0) json.add(JSHelper.toJSON(value.length == 2 ? value : new String[] {line, ""}));
            }
        }
        else
        {
            String field = session.imRequest.getVal("cField");
            // The column id lies between the first and last '_': "T_0PAT_1" gives "0PAT".
            String colid = field.substring(field.indexOf('_') + 1, field.lastIndexOf('_'));
            IMBaseFieldManager fields = new IMFieldManager();
            // Only a field id that the field manager lists reaches the query; otherwise the answer
            // is "[]".
            if (Arrays.asList(fields.getFields()).contains(colid))
            {
                String column = fields.getDbName(colid);
                try (PreparedStatement st = IMEnv.getDB().prepareStatement("select distinct " + column + " from "
                        + fields.getTableName(colid) + " where " + column + " is not null order by " + column))
                {
                    ResultSet rs = st.executeQuery();
                    while (rs.next())
                    {
                        // Each distinct non-null value, in sorted order, serves as both value and
                        // description.
                        json.add(JSHelper.toJSON(new String[] {rs.getString(1), rs.getString(1)}));
                    }
                }
            }
        }
        session.out.print(json);
    }
}
