/*
 * Drives cases/deleteReport.jsp as admin (session s1) or joe (s2). setUp stores five Dcreport
 * rows, the matching .rec files and the context file ctx1 naming study 1.2.3. The page takes the
 * study from that context, not from the URL. The list test checks the columns, the row order and
 * the final-row marker. The delete tests check the command queued in Task and what IMScript.run
 * does with it.
 */
package mellevex.http;

import mellevex.TestEnv;
import mellevex.WebTest;
import mellevex.taskd.IMScript;
import mellevex.util.IMProperties;

import org.junit.Before;
import org.junit.Test;

import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The delete-reports page, opened as the report page's button links it, and the task it queues.
 */
public class DeleteReportPagesTest extends WebTest
{
    /**
     * cContext names the context file written in setUp, and cLoginBack is the link the page offers
     * after queuing.
     */
    static final String PAGE = "/cases/deleteReport.jsp?cContext=ctx1&cLoginBack=report.jsp";

    /** Study 1.2.3 with four reports as the patient folder stores them, 4.5.6 with one. */
    @Before
    public void setUp() throws Exception
    {
        TestEnv.clear();
        TestEnv.update("insert into Sessions values ('s1', 'admin'), ('s2', 'joe')");
        // The two users differ only in their rights string, and s2 is refused at the end of the
        // list test.
        TestEnv.update("insert into Access values ('admin', 'SAEY', null), ('joe', 'SAE', null)");
        TestEnv.update("insert into Dcreport (SRCSTUDY, FNAME, SOPIUID, STATUS, AUTHOR, APPROVEDT, APPROVER, KEYIMAGES) values"
                       + " ('1.2.3', 'r1.rec', '9.1', 'APPROVED', 'u1', '20240106_090000', 'u3', '2'),"
                       + " ('1.2.3', 'r2.rec', '9.2', 'APPROVED', 'u1', '20240107_090000', 'u3', null),"
                       + " ('1.2.3', 'r3.rec', '9.3', null, 'u4', null, null, null), ('1.2.3', 'x1.rec', null, null, null, null, null, null),"
                       + " ('4.5.6', 'r9.rec', '9.9', 'APPROVED', 'u1', null, null, null)");
        TestEnv.write("repository/data/1.2.3/r1.rec", "recdate=\"20240105\"\nrectime=\"101500\"\ntypeid=\"INTERPRETATION\"\nsoundreference=\"d.wav\"\nsriuid=\"9.1\"\n");
        TestEnv.write("repository/data/1.2.3/r2.rec", "recdate=\"20240105\"\nrectime=\"101500\"\ntypeid=\"AMENDMENT\"\nsriuid=\"9.2\"\n");
        TestEnv.write("repository/data/1.2.3/r3.rec", "typeid=\"INTERPRETATION\"\nsriuid=\"9.3\"\n");
        TestEnv.write("repository/data/1.2.3/x1.rec", "external=\"yes\"\nrecdate=\"20240103\"\nrectime=\"0830\"\nauthor=\"u2\"\ntitle=\"Outside CT\"\n");
        TestEnv.write("repository/data/4.5.6/r9.rec", "recdate=\"20240101\"\nsriuid=\"9.9\"\n");
        // The context as the delete-reports button writes it.
        IMProperties context = new IMProperties();
        context.setProperty("cStudy", "1.2.3");
        context.setProperty("cRealBack", "list.jsp");
        // The context file's directory must exist before recWrite can write into it.
        new java.io.File(IMRequest.getContextFileName("admin", "s1", "ctx1")).getParentFile().mkdirs();
        context.recWrite(IMRequest.getContextFileName("admin", "s1", "ctx1"));
    }

    @Test
    public void listShowsTheStudysReportsInOrderAndRefusesWithoutTheRight() throws Exception
    {
        String page = TestEnv.page(server, PAGE, "s1", null);
        assertTrue(page.startsWith("200"));
        assertTrue(page.contains("<TH>Date</TH>\n<TH>Type</TH>\n<TH>Status</TH>\n<TH>Author</TH>\n<TH>Approval Date</TH>\n<TH>Approver</TH>\n"
                                 + "<TH>Key Images</TH>\n<TH>Has Dictation</TH>\n<TH>External Report Title</TH>"));
        // The report without a date comes first, then the rest by date. x1 shows as External
        // Report from external="yes", AMENDMENT shows as Addendum, and soundreference yields "yes"
        // under Has Dictation. Replacing the final class lets rows() match every row.
        assertEquals(List.of("&nbsp;|Report|&nbsp;|u4|&nbsp;|&nbsp;|&nbsp;|&nbsp;|&nbsp;",
                             "2024-01-03 08:30:00|External Report|&nbsp;|u2|&nbsp;|&nbsp;|&nbsp;|&nbsp;|Outside CT",
                             "2024-01-05 10:15:00|Report|APPROVED|u1|2024-01-06 09:00:00|u3|2|yes|&nbsp;",
                             "2024-01-05 10:15:00|Addendum|APPROVED|u1|2024-01-07 09:00:00|u3|&nbsp;|&nbsp;|&nbsp;"), ListPagesTest.rows(page.replace("<TR class=final>", "<TR>")));
        // Only the approved plain report is final, not the approved addendum.
        assertEquals(2, page.split("<TR class=final>\n<TD>2024-01-05 10:15:00</TD>\n<TD>Report</TD>").length);
        assertEquals(2, page.split("class=final").length);
        assertTrue(TestEnv.page(server, PAGE, "s2", null).startsWith("403"));
    }

    @Test
    public void deleteQueuesTheTaskThatRemovesTheStudysReports() throws Exception
    {
        // The reason sent carries a double quote followed by " -s " and another study id.
        String page = TestEnv.page(server, "/cases/deleteReport.jsp", "s1", "cDelete=true&cContext=ctx1&cLoginBack=report.jsp&cReason=typo%22+-s+%224.5.6");
        assertTrue(page.contains("queued") && page.contains("href=\"report.jsp\""));
        // The quote in the reason is doubled inside its quoted argument, so the only -s argument
        // is 1.2.3. 1PST holds the study and 1USE the user.
        assertEquals(List.of("cases.DeleteReport -s \"1.2.3\" -r \"typo\"\" -s \"\"4.5.6\" -u \"admin\"|1.2.3|admin"), TestEnv.rows("select 1COM, 1PST, 1USE from Task"));
        // With no arguments, the script runs the queued task.
        IMScript.run(new String[0]);
        assertTrue(new String(Files.readAllBytes(TestEnv.file("log/mellevex.log").toPath())).contains("reason: typo\" -s \"4.5.6"));
        // All four rows of 1.2.3, including the external x1, are removed; only 4.5.6's report
        // remains.
        assertEquals(List.of("4.5.6"), TestEnv.rows("select SRCSTUDY from Dcreport"));
        // Only one table row remains on the page once the study has no reports.
        assertEquals(1, TestEnv.page(server, PAGE, "s1", null).split("<TR").length - 1);
    }

    @Test
    public void anEmptyReasonQueuesATaskThatRefusesToRun() throws Exception
    {
        TestEnv.page(server, "/cases/deleteReport.jsp", "s1", "cDelete=true&cContext=ctx1&cLoginBack=report.jsp&cReason=");
        List<String> command = TestEnv.rows("select 1COM from Task");
        // An empty reason leaves out the -r argument entirely.
        assertEquals(List.of("cases.DeleteReport -s \"1.2.3\" -u \"admin\""), command);
        // Running that command returns -1, and all five Dcreport rows stay.
        assertEquals(-1, IMScript.run(new String[] {command.get(0)}));
        assertTrue(new String(Files.readAllBytes(TestEnv.file("log/mellevex.log").toPath())).contains("Missing argument: Reason to delete report"));
        assertEquals(5, TestEnv.rows("select SRCSTUDY from Dcreport").size());
    }
}
