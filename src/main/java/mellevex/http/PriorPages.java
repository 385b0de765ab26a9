/*
 * Renders the prior studies page as HTML straight to the session's writer. The page has a heading,
 * an optional error, a form table with a checkbox column plus one column per default field, a
 * paging line and, with cDebug, the retrieve manager's trace. Two prior queries run. One uses the
 * shown table params (sort and page) for the displayed rows. The other uses the relevancy params
 * forced to page 1, which the retrieve manager processes before it is handed to the checkbox
 * column that prints each row's box.
 */
package mellevex.http;

import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantCheckbox;
import mellevex.imtables.RelevantResult;
import mellevex.jsputil.PriorToolbox;
import mellevex.tables.FieldManager;
import mellevex.tables.TableParams;
import mellevex.tables.TableProperties;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

/**
 * The prior studies page, priors.jsp?cStudy=&lt;study&gt;: the studies of the study's patient
 * here and on the archives and DICOM peers (cLocalOnly=true: here alone), a box a row to choose
 * those to retrieve, checked for the priors the rules (or the relevancy service) approve.
 * cDebug=true marks the approved local rows and shows how the rules decided; cRelevName makes
 * the names viewer links; cPage is the page shown.
 */
public class PriorPages
{
    public static void priors(IMSession s, HttpServletResponse response) throws Exception
    {
        String study = s.imRequest.getVal("cStudy");
        boolean localOnly = "true".equals(s.imRequest.getVal("cLocalOnly"));
        boolean debug = "true".equals(s.imRequest.getVal("cDebug"));
        PrintWriter out = s.out;
        String title = Helper.htmlEncode(LocalizedMessage.getSimpleMessage("PAGE_PRIORS"));
        out.println("<HTML><HEAD><TITLE>" + title + "</TITLE><LINK rel=stylesheet href=\"/scripts/list.css\">"
                    + "<SCRIPT src=\"/scripts/priors.js\"></SCRIPT></HEAD><BODY><H1>" + title + "</H1>");
        TableParams tp = PriorToolbox.createTableParams(s);
        tp.setSort(PriorToolbox.getSorts(s, new String[] {"d_DATE"}));
        String[] fields = tp.getDefaultFields();
        // The mode argument is 3 with cLocalOnly=true and 2 otherwise; the relevancy query below
        // makes the same choice, so both queries use the same mode.
        RelevantResult result = PriorToolbox.getPriorResult(s, study, tp, localOnly ? 3 : 2, fields, false);
        PriorRetrieveManager.SinglePriorRetrieveManager sm;
        String error;
        try
        {
            // The manager is built for this single study. A RuntimeException here or in process
            // prints its message, closes BODY and HTML and returns, so no table is printed.
            sm = new PriorRetrieveManager(s, Collections.singleton(study), debug).getSinglePriorRetrieveManager(study);
            // The rules judge the first page, newest first, whatever sort and page are shown.
            TableParams relevant = PriorToolbox.createRelevantTableParams(s);
            relevant.setPage(1);
            // process returns a message or null; a message is shown above the table, but the page
            // still renders in full.
            error = sm.process(PriorToolbox.getPriorResult(s, study, relevant, localOnly ? 3 : 2, fields, false), s);
        }
        catch (RuntimeException e)
        {
            out.println("<P class=error>" + Helper.htmlEncode(e.getMessage()) + "</P></BODY></HTML>");
            return;
        }
        if (error != null)
        {
            out.println("<P class=error>" + Helper.htmlEncode(error) + "</P>");
        }
        FieldManager fm = PriorToolbox.m_retrieveConfigReader.getConfiguration().getFieldManager();
        Properties params = new Properties();
        // These params hold the user's rights and, when cRelevName was sent, its value under
        // Relev; fm.display receives them for every cell.
        params.setProperty("Rights", s.regRights);
        if (s.imRequest.getVal("cRelevName") != null)
        {
            params.setProperty("Relev", s.imRequest.getVal("cRelevName"));
        }
        // The checkbox column is printed before the field columns in each row, matching the empty
        // first header cell.
        RelevantCheckbox box = new RelevantCheckbox(new TableProperties(new Properties()), "SYUI", "cRetrieve", sm, localOnly, debug);
        out.println("<FORM name=priors method=get><TABLE class=list>\n<TR><TH>&nbsp;</TH>");
        for (String colid : fields)
        {
            out.println("<TH>" + Helper.htmlEncode(fm.getUiName(colid)) + "</TH>");
        }
        out.println("</TR>");
        // result.next walks the shown query's rows; row counts from 0 and is passed to the box for
        // each row.
        for (int row = 0; result.next(); row++)
        {
            out.print("<TR>");
            box.printTD(s, result, null, "", 0, row);
            for (String colid : fields)
            {
                out.println("<TD>" + fm.display(result.getValue(colid), colid, result, params, s) + "</TD>");
            }
            out.println("</TR>");
        }
        out.println("</TABLE></FORM>");
        int size = tp.getPageSize();
        // Ceiling division: a count of 45 with a size of 20 gives (45+19)/20 = 3 pages. A count of
        // 0 still gives 1 page, and a page size of 0 or less means a single page.
        int pages = size > 0 ? Math.max(1, (result.countAll() + size - 1) / size) : 1;
        int page = tp.getPage();
        // The Previous link appears only when page > 1, and Next only when page < pages.
        out.println("<P class=paging>" + LocalizedMessage.getSimpleMessage("TABLE_PAGE") + " " + page + " / " + pages
                    + (page > 1 ? " <A href=\"" + pageLink(s, tp, page - 1) + "\">" + LocalizedMessage.getSimpleMessage("TABLE_PREVIOUS") + "</A>" : "")
                    + (page < pages ? " <A href=\"" + pageLink(s, tp, page + 1) + "\">" + LocalizedMessage.getSimpleMessage("TABLE_NEXT") + "</A>" : "")
                    + "</P>");
        if (debug)
        {
            out.println("<PRE>" + Helper.htmlEncode(sm.getDebug()) + "</PRE>");
        }
        out.println("</BODY></HTML>");
    }

    /** The page's link to another page of the table, carrying the table's extra parameters. */
    private static String pageLink(IMSession s, TableParams tp, int page)
    {
        // cPage comes first; each extra parameter the request carries is appended URL-encoded as
        // UTF-8, and absent ones are skipped.
        StringBuilder sb = new StringBuilder("priors.jsp?cPage=" + page);
        for (String name : tp.getExtraParams())
        {
            if (s.imRequest.getVal(name) != null)
            {
                sb.append('&').append(name).append('=').append(Helper.URLEncodeUTF8(s.imRequest.getVal(name)));
            }
        }
        // The whole URL is HTML-encoded because it lands in an href attribute, so each & becomes
        // &amp;.
        return Helper.htmlEncode(sb.toString());
    }
}
