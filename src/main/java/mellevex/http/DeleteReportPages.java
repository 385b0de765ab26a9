/*
 * Serves deleteReport.jsp in two requests. The first lists the study's reports and writes a form.
 * The second is posted from that form with cDelete=true; it queues a DELETE_REPORT task and
 * returns at once without waiting for it. The study is not sent in the form: both requests read it
 * from the saved context that cContext names.
 */
package mellevex.http;

import mellevex.imsession.IMSession;
import mellevex.imtables.reportdelete.DeleteReportsResult;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

/**
 * The delete-reports page of a study, which the report page's delete-reports button links: the
 * study's reports, and a form that queues the task deleting them all (cases.DeleteReport).
 */
public class DeleteReportPages
{
    /**
     * deleteReport.jsp?cContext=&lt;context&gt;&amp;cLoginBack=&lt;url&gt;: the context (cStudy,
     * cRealBack) is the one the button wrote; cDelete=true with cReason queues the deletion.
     */
    static void deleteReport(IMSession session, HttpServletResponse response) throws Exception
    {
        PrintWriter out = session.out;
        // Only users with the right Y get past this; others receive the 403 refusal page.
        if (!session.hasRight("Y"))
        {
            IMServlet.refuse(out, response, "DELETE_REPORTS_REFUSED");
            return;
        }
        IMRequest r = session.imRequest;
        String context = r.getVal("cContext");
        // Loading overwrites request parameters of the same names with the context's values, so
        // cStudy comes from the saved context.
        r.loadContext(context);
        String study = r.getVal("cStudy");
        // Encoded once here and reused in each link and hidden field below; a missing cLoginBack
        // gives an empty href.
        String back = Helper.htmlEncode(r.getVal("cLoginBack") == null ? "" : r.getVal("cLoginBack"));
        String title = message("DELETE_REPORTS_TITLE");
        out.println("<HTML><HEAD><TITLE>" + title + "</TITLE><LINK rel=stylesheet href=\"/scripts/list.css\"></HEAD><BODY><H1>"
                    + title + ": " + Helper.htmlEncode(study) + "</H1>");
        if ("true".equals(r.getVal("cDelete")))
        {
            String reason = r.getVal("cReason");
            // Double quotes in the reason are doubled, so a reason of say "no" is passed as -r
            // "say ""no""", and an empty or absent reason leaves -r out.
            String command = "cases.DeleteReport -s \"" + study + "\""
                             + (reason == null || reason.isEmpty() ? "" : " -r \"" + reason.replace("\"", "\"\"") + "\"") + " -u \"" + session.regID + "\"";
            new IMScriptContext(null, session.regID).createChildTask("DELETE_REPORT", command, "class");
            out.println("<P>" + message("DELETE_REPORTS_QUEUED") + "</P><P><A href=\"" + back + "\">" + message("DELETE_REPORTS_BACK")
                        + "</A></P></BODY></HTML>");
            return;
        }
        DeleteReportsResult result = new DeleteReportsResult(study);
        String[] fields = DeleteReportsResult.TP.getDefaultFields();
        out.println("<TABLE class=list>\n<TR>");
        for (String colid : fields)
        {
            out.println("<TH>" + Helper.htmlEncode(DeleteReportsResult.FM.getUiName(colid)) + "</TH>");
        }
        out.println("</TR>");
        Properties params = new Properties();
        params.setProperty("Rights", session.regRights);
        // The rows are generated before the first next; each display call gets the user's rights
        // in params.
        result.generateResult();
        while (result.next())
        {
            out.println(result.isFinalReport() ? "<TR class=final>" : "<TR>");
            for (String colid : fields)
            {
                out.println("<TD>" + DeleteReportsResult.FM.display(result.getValues(colid), colid, result, params, session) + "</TD>");
            }
            out.println("</TR>");
        }
        // The form posts back the context name and the back link, not the study, so the delete
        // request resolves the study the same way as this one.
        out.println("</TABLE>\n<FORM method=post action=\"deleteReport.jsp\"><INPUT type=hidden name=cDelete value=true>"
                    + "<INPUT type=hidden name=cContext value=\"" + Helper.htmlEncode(context) + "\">"
                    + "<INPUT type=hidden name=cLoginBack value=\"" + back + "\">");
        out.println("<P>" + message("DELETE_REPORTS_REASON") + " <INPUT name=cReason size=60> <INPUT type=submit value=\""
                    + message("DELETE_REPORTS_DELETE") + "\"></P></FORM>");
        out.println("<P><A href=\"" + back + "\">" + message("DELETE_REPORTS_BACK") + "</A></P></BODY></HTML>");
    }

    private static String message(String key)
    {
        return Helper.htmlEncode(LocalizedMessage.getSimpleMessage(key));
    }
}
