/*
 * Builds one patient, P1, with three studies plus a study of another patient, along with notes,
 * attachments and reports, in the test database and repository. It then checks what the web server
 * returns for the patient folder page, the note page, and the report and attachment endpoints. It
 * also drives layout parts directly: timeline field substitution, the data source's repeat
 * pointer, the parts' reference checks, and iframe and button HTML by mode. One test starts a
 * second device with its own database and port to check studies fetched from a remote device.
 * Every request runs as session s1, and setUp rebuilds all rows and files before each test.
 */
package mellevex.http;

import mellevex.TestEnv;
import mellevex.WebTest;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.Layout;
import mellevex.layout.TabArea;
import mellevex.layout.TimeLine;
import mellevex.layout.datasource.PatientFolderDataSource;
import mellevex.layout.macro.Macro;

import org.junit.Before;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.io.StringReader;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The patient folder through the web server and its layout parts: a patient's three studies, the
 * base one with notes, a report, an external report and attachments.
 */
public class PatientFolderTest extends WebTest
{

    @Before
    public void setUp() throws Exception
    {
        // Clearing first keeps notes added or studies renamed by one test from reaching the next.
        TestEnv.clear();
        TestEnv.insertSchemaRows();
        TestEnv.update("insert into Sessions values ('s1', 'admin')");
        TestEnv.update("insert into Access values ('admin', 'SAE', null)");
        // Three studies belong to P1 (1.1 with 3 objects, 1.0 with none, 1.2 with one), so the
        // folder expects three timeline cells; 9.9 belongs to P9 and must never appear.
        TestEnv.update("insert into Dcstudy (STYIUID, PID, STYDATETIME, MODALITY, NUMOFOBJ) values ('1.1', 'P1', '20240102_100000', 'CT', 3),"
                       + " ('1.0', 'P1', '20230101_080000', 'MR', 0), ('1.2', 'P1', '20240301_120000', 'US', 1), ('9.9', 'P9', null, 'CR', 1)");
        // The escaped \r\n reaches SQL as a CR LF, so the first note's first line is "old". The
        // second note has an empty USERNAME, so its USERID is shown in brackets, and its 60
        // characters are cut after 50.
        TestEnv.update("insert into Notes (STYIUID, USERID, USERNAME, TIME, TEXT) values ('1.1', 'doc', 'Doe^Jo', '2024-01-03 10:00:00', 'old\\r\\nsecond line'),"
                       + " ('1.1', 'nurse', '', '2024-01-04 11:00:00', '" + "x".repeat(60) + "')");
        // c.txt has no SOPIUID and img.dcm is not an attachment, so the page lists three
        // attachments, each by a different route.
        TestEnv.update("insert into Dcobject (STYIUID, FNAME, SOPIUID, ISATTACH) values ('1.1', 'a.pdf', '2.1', 'yes'), ('1.1', 'b.jpg', '2.2', 'yes'),"
                       + " ('1.1', 'c.txt', null, 'yes'), ('1.1', 'img.dcm', '2.3', 'no')");
        // Only a.pdf and img.dcm get files; b.jpg keeps its row without a file, which gives the
        // 404 expected in reportPartsAndAttachmentFilesAreServed.
        TestEnv.write("repository/data/1.1/a.pdf", "%PDF-1.4");
        TestEnv.write("repository/data/1.1/img.dcm", "DICM");
        TestEnv.update("insert into Dcreport (SRCSTUDY, FNAME) values ('1.1', 'r1.rec'), ('1.1', 'r2.rec'), ('1.1', 'x1.rec')");
        // The figure value spans two lines, the second starting with "ID"; the page is expected to
        // show r1 with the locked icon, while r2 stays unlocked and x1 is external.
        TestEnv.write("repository/data/1.1/r1.rec", "intid=\"7\"\ntext=\"Findings\"\nfigure=\"Fig 1\nID 12\"\n");
        TestEnv.write("repository/data/1.1/r2.rec", "intid=\"8\"\ntext=\"Addendum\"\n");
        TestEnv.write("repository/data/1.1/x1.rec", "external=\"yes\"\ntext=\"Outside it's\"\n");
    }

    /**
     * Every request runs as session s1 (admin); a non-null form is sent as the request body, and
     * the answer begins with its status line.
     */
    private static String get(String page, String form) throws Exception
    {
        return TestEnv.page(server, page, "s1", form);
    }

    private static int count(String text, String part)
    {
        // Splitting with limit -1 keeps trailing empty pieces, so "aXbX" split on X gives 3
        // pieces, which is 2 occurrences; quoting makes characters such as "(" literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void patientFolderShowsTheStudiesTheirElementsAndTheNotes() throws Exception
    {
        String page = get("/cases/patientfolder.jsp?cStudy=1.1", null);
        assertTrue(page.startsWith("200\n"));
        assertEquals(3, count(page, "new IMTimelineCell("));
        assertTrue(page.contains("\"study\":\"1.1\",\"date\":\"20240102_100000\",\"content\":\"2024-01-02 10:00:00 CT\",\"hasNote\":true,\"hasImages\":true}"));
        assertTrue(page.contains("\"study\":\"1.0\",\"date\":\"20230101_080000\",\"content\":\"2023-01-01 08:00:00 MR\",\"hasNote\":false,\"hasImages\":false}"));
        assertFalse(page.contains("9.9") || page.contains("fetchRemote"));
        // The backreference requires that the id given to the 1.1 cell is the one passed to
        // setActual, so the requested study is the actual one.
        assertTrue(page.matches("(?s).*\"id\":\"(tlc\\d+)\",\"study\":\"1.1\".*timeLine.setActual\\( '\\1' \\).*"));
        assertTrue(page.contains("timeLine.iframeID=\"viewFrame\";"));
        assertEquals(2, count(page, "class='iteratorPanel'"));
        assertEquals(1, count(page, "class='notesPanel'"));
        // attachments: the PDF, the JPEG at frame 1 and the scheduler's, not the image
        assertTrue(page.contains("href=\"erad://localhost:" + page.replaceAll("(?s).*erad://localhost:(\\d+).*", "$1") + "/pacsPdfAttachment?cStudy=1.1&cSopiuid=2.1&url=a.pdf"));
        assertTrue(page.contains("/pacsImageAttachment?cStudy=1.1&cSopiuid=2.2&cFrameNum=1&url=b.jpg"));
        assertTrue(page.contains("/schedulerAttachment?cStudy=1.1&url=c.txt") && !page.contains("img.dcm"));
        // reports: the figure line ID locks the first, the external is at -1
        assertTrue(page.contains("src=\"/art/img/locked_report_icon.png\" class='thumbimage2' id=\"srtDoc_Icon_7\" onclick=\"showSrt( '1.1', '0', 'viewFrame')\""));
        assertTrue(page.contains("src=\"/art/img/report_icon.png\" class='thumbimage2' id=\"srtDoc_Icon_8\""));
        // The external report is addressed by index -1, apart from the numbered ones.
        assertTrue(page.contains("/reportInterpretation?cStudy=1.1&cIndex=-1") && page.contains("showSrt( '1.1', '-1', 'viewFrame')"));
        // The apostrophe is escaped as &#39; inside the script string.
        assertTrue(page.contains("textPreviewContent[ 'srExt_Icon_0' ] = 'Outside it&#39;s';"));
        // notes newest first, their first line cut at the line end or after 50 characters
        String newer = "<span class='date'>2024-01-04 11:00:00 [nurse]</span><br>" + "x".repeat(50) + "...";
        String older = "<span class='date'>2024-01-03 10:00:00 Doe, Jo</span><br>old</div>";
        assertTrue(page.indexOf(newer) > 0 && page.indexOf(older) > page.indexOf(newer));
        assertTrue(page.contains("onclick=\"showNote( '1.1', 'new', 'viewFrame')\""));
        assertTrue(page.contains("new IMIframe('viewFrame', '/cases/edit.jsp?cStudy=1.1&cPrintFriendly=true', false);"));
        assertTrue(page.contains("new IMTimeLineButtons( 'timelineButtons', 'timeline', false, false );"));

        // a note beginning with a line end: an empty first line
        TestEnv.update("insert into Notes (STYIUID, USERID, USERNAME, TIME, TEXT) values ('1.1', 'doc', '', '2024-01-02 11:00:00', '\\nlater')");
        // The text starts with a line end, so nothing stands between <br> and </div>.
        assertTrue(get("/cases/patientfolder.jsp?cStudy=1.1", null).contains("2024-01-02 11:00:00 [doc]</span><br></div>"));

        // Study 1.0 has no Dcobject or Dcreport rows, so both empty messages appear.
        String empty = get("/cases/patientfolder.jsp?cStudy=1.0", null);
        assertTrue(empty.contains("There are no attachments for this study.") && empty.contains("There is no report for this study."));
    }

    @Test
    public void notesAreShownAddedAndAnEmptyOneRefused() throws Exception
    {
        assertTrue(get("/cases/note.jsp?cStudy=1.1&cNote=new", null).contains("<TEXTAREA name=cText"));
        // A space and CR LF count as no text; the row count below stays at the two seeded notes.
        assertTrue(get("/cases/note.jsp?cStudy=1.1&cNote=new", "cText=+%0D%0A").contains("A note needs a text."));
        assertEquals(2, TestEnv.rows("select * from Notes").size());
        get("/cases/note.jsp?cStudy=1.1&cNote=new", "cText=Call+back%0D%0Aplease");
        String page = get("/cases/patientfolder.jsp?cStudy=1.1", null);
        // Everything up to the notes panel is dropped, so the first note element must be admin's
        // new one, cut to its first line.
        assertTrue(page.replaceAll("(?s).*class='notesPanel'", "").matches("(?s)[^<]*<Div id=\"notes_element0\"[^>]*><span class='date'>[-0-9 :]+ admin</span><br>Call back</div>.*"));
        String id = TestEnv.rows("select NOTEID from Notes where USERID='doc'").get(0);
        // The full note joins its lines with <br>.
        assertTrue(get("/cases/note.jsp?cStudy=1.1&cNote=" + id, null).contains(" doc</P><P>old<br>second line</P>"));
        // A note id paired with a study it does not belong to answers 404.
        assertTrue(get("/cases/note.jsp?cStudy=1.0&cNote=" + id, null).startsWith("404"));
    }

    @Test
    public void reportPartsAndAttachmentFilesAreServed() throws Exception
    {
        assertEquals("200\nFindings", get("/reportInterpretation?cStudy=1.1&cIndex=0", null));
        assertEquals("200\nOutside it's", get("/reportInterpretation?cStudy=1.1&cIndex=-1", null));
        // Index 2 is past the two non-external reports r1 and r2, so it answers 404.
        assertTrue(get("/reportInterpretation?cStudy=1.1&cIndex=2", null).startsWith("404"));
        assertEquals("200\n%PDF-1.4", get("/pacsPdfAttachment?cStudy=1.1&cSopiuid=2.1&url=a.pdf", null));
        // another file of the study's folder, and an attachment without its file
        assertTrue(get("/pacsPdfAttachment?cStudy=1.1&url=img.dcm", null).startsWith("404"));
        assertTrue(get("/pacsImageAttachment?cStudy=1.1&url=b.jpg", null).startsWith("404"));
    }

    @Test
    public void timelineFieldsAreSubstitutedAndCellsKeepThePointer() throws Exception
    {
        Map<String, String> values = Map.of("MODY", "CT", "PAID", "<P>");
        // Values are HTML-escaped, and a field missing from the map (the lookup gives null)
        // becomes empty text.
        assertEquals("a CT b &lt;P&gt;", TimeLine.substituteFields("a $$MODY$$ b $$PAID$$", values::get));
        assertEquals("a  b", TimeLine.substituteFields("a $$SYUI$$ b", values::get));
        assertNull(TimeLine.substituteFields(null, values::get));
        // A field name the substitution refuses and an unclosed marker must both throw.
        for (String wrong : new String[] {"$$MOD$$", "x $$MODY"})
        {
            try
            {
                TimeLine.substituteFields(wrong, values::get);
                fail(wrong);
            }
            catch (RuntimeException e)
            {
                // refused
            }
        }
        PatientFolderDataSource source = new PatientFolderDataSource(new IMSession(null, null), "1.1");
        TimeLine timeLine = (TimeLine) layout("<timeline id=\"t\" content=\"$$MODY$$\"/>").getFirstPart(TimeLine.class);
        // The pointer reads 1 both before and after getCells, so building the cells must not leave
        // it moved.
        assertEquals(1, source.getRepeatPointer(null));
        assertEquals(3, timeLine.getCells(source).size());
        assertEquals(1, source.getRepeatPointer(null));
    }

    @Test
    public void anotherDeviceGivesItsStudiesOfThePatient() throws Exception
    {
        int portB;
        // Port 0 yields a free port, and the socket is closed at once so device B can bind it.
        try (ServerSocket s = new ServerSocket(0)) { portB = s.getLocalPort(); }
        // B's database is named after the last path segment of DB_URL, plus "pf".
        String dbB = IMEnvBase.getEnv("DB_URL").replaceAll(".*/", "") + "pf";
        TestEnv.createDatabase(dbB);
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + dbB, "mellevex", "mellevex"))
        {
            // Of B's studies, only 5.5 is new for P1; 1.1 is already on A and 6.6 belongs to
            // another patient, so the remote answer holds 5.5 alone.
            c.createStatement().executeUpdate("insert into Dcstudy (STYIUID, PID, STYDATETIME, MODALITY) values"
                                              + " ('5.5', 'P1', '20200101_000000', 'XA'), ('1.1', 'P1', null, 'CT'), ('6.6', 'P6', null, 'CR')");
        }
        File rootB = Files.createTempDirectory("mellevexPF").toFile();
        // Both devices share this device list, and each one's own SelfId tells them apart.
        String devices = "Devices=\"A\nB\"\nB.Address=\"localhost:" + portB + "\"\n";
        Files.write(new File(rootB, "dotcom.rec").toPath(), ("SelfId=\"B\"\n" + devices).getBytes());
        TestEnv.write("dotcom.rec", "SelfId=\"A\"\n" + devices);
        Process deviceB = TestEnv.startDevice(rootB, dbB, portB, "");
        try
        {
            assertTrue(get("/cases/patientfolder.jsp?cStudy=1.1", null).contains("timeLine.fetchRemote( '1.1' );"));
            assertTrue(get("/cases/patientfolder.jsp?cStudy=1.1&cRemote=true", null).matches(
                    "200\n\\[\\{\"id\":\"tlc\\d+\",\"study\":\"5.5\",\"date\":\"20200101_000000\",\"content\":\"2020-01-01 00:00:00 XA\",\"hasNote\":false,\"hasImages\":false}]"));
        }
        finally
        {
            // Stopping B in finally means the process never outlives a failing assertion.
            deviceB.destroy();
            deviceB.waitFor();
        }
    }

    private static Layout layout(String parts) throws Exception
    {
        Layout layout = new Layout();
        // Each layout gets an extra static iframe f whose URL uses $$SYUI$$, so parts declaring
        // iframe="f" resolve.
        layout.parseXML("<layout>", new BufferedReader(new StringReader(parts + "\n<iframe id=\"f\" URL=\"/x?s=$$SYUI$$\" static=\"true\"/>\n</layout>")));
        return layout;
    }

    /**
     * check() must throw an IMException with exactly the given message.
     */
    private static void assertRefused(String part, String message) throws Exception
    {
        try
        {
            layout(part).check();
            fail(part);
        }
        catch (IMException e)
        {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void partsCheckTheirReferences() throws Exception
    {
        assertRefused("<studyElementIterator id=\"s\" elementType=\"notes\"/>", "A required property is not filled: iframe");
        assertRefused("<studyElementIterator id=\"s\" elementType=\"notes\" iframe=\"s\"/>", "Invalid Iframe reference: s");
        // Each part goes on its own line; t is a timeline, not an iframe, so it is refused as an
        // iframe reference.
        assertRefused("<AddNoteButtonMacro id=\"n\" iframe=\"t\"/><timeline id=\"t\"/>".replace("><", ">\n<"), "Invalid Iframe reference: t");
        assertRefused("<timeline id=\"t\" iframe=\"x\"/>", "Invalid Iframe reference: x");
        assertRefused("<TimeLineButtonsMacro id=\"b\"/>", "Required property \"timelineId\" missing");
        assertRefused("<iframe id=\"a b\"/>", "Invalid value of property \"id\": a b");
        // A valid reference passes check(), and checkID accepts an id with an underscore.
        layout("<studyElementIterator id=\"s\" elementType=\"notes\" iframe=\"f\"/>").check();
        TabArea.checkID(null, "f_1", "id");
    }

    @Test
    public void iframesAndButtonsByTheirPropertiesAndMode() throws Exception
    {
        // The study id gets a space, to show it encoded as '+' in the URLs.
        TestEnv.update("update Dcstudy set STYIUID='1 1' where STYIUID='1.1'");
        PatientFolderDataSource source = new PatientFolderDataSource(new IMSession(null, null), "1 1");
        Layout layout = layout("<iframe id=\"g\" URL=\"/y?s=$$SYUI$$&amp;a=1\"/>\n<TimeLineButtonsMacro id=\"b\" timelineId=\"t\"/>");
        String html = layout.getDescendant("f").getNonXmlEditingHtml("100%", Macro.PRINTING, source, null);
        // Static iframe f renders as a plain iframe tag; non-static g renders as a div with an
        // IMIframe script, its &amp; decoded to &.
        assertTrue(html.equals("<iframe src=\"/x?s=1+1\" style=\"height: 100%; width: 100%;\" frameBorder=\"0\"></iframe>"));
        html = layout.getDescendant("g").getNonXmlEditingHtml("100%", Macro.PRINTING, source, null);
        assertTrue(html.startsWith("<div id=\"g\" style=\"height: 100%; width: 100%;\"></div>\n<SCRIPT>\n\tnew IMIframe('g', '/y?s=1+1&a=1', true);"));
        // In print-friendly mode the buttons macro gives only &nbsp;.
        assertTrue(layout.getDescendant("b").getNonXmlEditingHtml("", Macro.PRINTFRIENDLY, source, null).equals("&nbsp;"));
    }
}
