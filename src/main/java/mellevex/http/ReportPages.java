/*
 * Renders a study's report page and handles the canned reports panel's posts. For the report, the
 * request picks an operating mode, and the study, back link, rights flag and image flags go into
 * the session variables. The layout "report" is then loaded, checked and initialised before any
 * HTML is written. Its HTML is wrapped in a form that posts back to the same URI. The canned
 * report handler saves or deletes a template and answers plain text.
 */
package mellevex.http;

import mellevex.imsession.IMSession;
import mellevex.jsputil.CannedReportManager;
import mellevex.layout.Layout;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.util.Helper;

import javax.servlet.http.HttpServletResponse;

/**
 * The report page of a study, through the layout report.xml, and the server side of its canned
 * reports panel.
 */
class ReportPages
{
    /**
     * report.jsp?cGr=uid: the study's report shown; cOp=Edit edits it, cPrintFriendly=true shows
     * it print friendly. cBack is the page the back button links to, cSize the image size.
     */
    static void report(IMSession session, HttpServletResponse response) throws Exception
    {
        IMRequest rq = session.imRequest;
        String study = rq.getVal("cGr");
        ReportDataSource source = new ReportDataSource(session, study);
        // Print friendly wins over editing: cPrintFriendly=true with cOp=Edit gives PRINTFRIENDLY,
        // and neither parameter gives PRINTING.
        OperatingMode mode = "true".equals(rq.getVal("cPrintFriendly")) ? Macro.PRINTFRIENDLY
                             : "Edit".equals(rq.getVal("cOp")) ? Macro.EDITING : Macro.PRINTING;
        String uri = session.request.getRequestURI();
        // Without cBack, the back link goes back in the browser history.
        String back = rq.getVal("cBack") == null ? "javascript:history.back()" : rq.getVal("cBack");
        // urlName is the last path segment of the request URI, e.g. /app/report.jsp gives
        // report.jsp.
        session.sessionVariables.setProperty("urlName", uri.substring(uri.lastIndexOf('/') + 1));
        session.sessionVariables.setProperty("study", study);
        session.sessionVariables.setProperty("back", back);
        // bReportRight is true when the rights string contains R or T anywhere.
        session.sessionVariables.setProperty("bReportRight", String.valueOf(session.regRights.matches(".*[RT].*")));
        String images = source.getValue(new FieldPointer(DBLayoutFactory.studyTable, "NIMG"));
        // An empty NIMG gives false without parsing; otherwise the value is parsed as an integer,
        // e.g. "3" gives true and "0" false.
        session.sessionVariables.setProperty("HasImages", String.valueOf(images.length() > 0 && Integer.parseInt(images) > 0));
        if (rq.getVal("cSize") != null)
        {
            // imageSize is set only when cSize is sent.
            session.sessionVariables.setProperty("imageSize", rq.getVal("cSize"));
        }
        // An exception from load, check or init propagates before anything is printed, so no
        // partial page is written.
        Layout layout = Layout.load("report");
        layout.check();
        layout.init();
        session.out.println("<HTML><HEAD><TITLE>" + Helper.htmlEncode(study) + "</TITLE>"
                            + "<STYLE>.button { border: 1px outset; padding: 2px 6px; } .disabled { color: gray; }</STYLE>"
                            + "<SCRIPT src=\"/scripts/layout.js\"></SCRIPT><SCRIPT src=\"/scripts/report.js\"></SCRIPT></HEAD><BODY>");
        // The hidden fields keep cGr and cBack for the post back and send an empty cOp.
        session.out.println("<FORM name=editForm method=post action=\"" + Helper.htmlEncode(uri) + "\">"
                            + hidden("cGr", study) + hidden("cBack", back) + hidden("cOp", ""));
        session.out.println(layout.getNonXmlEditingHtml("100%", mode, source, null));
        session.out.println("</FORM></BODY></HTML>");
    }

    private static String hidden(String name, String value)
    {
        // Only the value is HTML-encoded; the name is written unquoted and as is, and this class's
        // calls pass literal names.
        return "<INPUT type=hidden name=" + name + " value=\"" + Helper.htmlEncode(value) + "\">";
    }

    /**
     * cannedReport.jsp, posted by the panel: cOp=save stores the template cName (cContent,
     * cModalities repeated), cOp=delete removes it. Answers OK, else the error.
     */
    static void cannedReport(IMSession session, HttpServletResponse response) throws Exception
    {
        // The content type is set first, so both the OK answer and an error message go out as
        // UTF-8 plain text.
        response.setContentType("text/plain; charset=UTF-8");
        IMRequest rq = session.imRequest;
        String name = rq.getVal("cName");
        try
        {
            if ("save".equals(rq.getVal("cOp")))
            {
                // cContent passes through toLegacy before the template is created; a missing
                // cModalities is stored as an empty array.
                CannedReportManager.CannedReport report = new CannedReportManager(session.regID, false)
                        .createTemplate(name, CannedReportManager.toLegacy(rq.getVal("cContent")));
                String[] modalities = rq.getVals("cModalities");
                report.setProperty(CannedReportManager.CannedReport.MODALITIES, modalities == null ? new String[0] : modalities);
                report.save();
            }
            else if ("delete".equals(rq.getVal("cOp")))
            {
                // A missing or other cOp does nothing but still answers OK.
                CannedReportManager.deleteTemplate(session.regID, name);
            }
            session.out.print("OK");
        }
        catch (RuntimeException e)
        {
            // Only RuntimeExceptions are caught: they are logged and their message becomes the
            // answer, while checked exceptions propagate to the caller.
            Helper.ERRORLOG("ReportPages", Helper.throwable2String(e));
            session.out.print(e.getMessage());
        }
    }
}
