/*
 * Checks report.jsp's buttons and links by user rights, request mode and headers, the context file
 * written for deleting reports, and the canned report panel together with the cannedReport.jsp
 * endpoint that saves and deletes templates. setUp gives three sessions (rad, typist, viewer),
 * each with its own access row. It also adds study 1.2.3 with two objects and two modalities, and
 * 1.2.4 with no objects. Pages are fetched through get, which fails the test on any status other
 * than 200.
 */
package mellevex.http;

import mellevex.TestEnv;
import mellevex.WebTest;
import mellevex.jsputil.CannedReportManager;
import mellevex.util.IMProperties;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The report page's buttons by mode and rights, its canned reports panel, and the panel's server
 * side saving and deleting templates.
 */
public class ReportPagesTest extends WebTest
{
    /**
     * cBack becomes the Back link and is carried inside the login-back URLs.
     */
    private static final String PAGE = "/cases/report.jsp?cGr=1.2.3&cBack=/cases/folders.jsp";

    @Before
    public void setUp() throws Exception
    {
        TestEnv.clear();
        TestEnv.insertSchemaRows();
        TestEnv.update("insert into Sessions values ('s1', 'rad'), ('s2', 'typist'), ('s3', 'viewer')");
        TestEnv.update("insert into Access values ('rad', 'ORYE', null), ('typist', 'T', null), ('viewer', 'S', null)");
        // After Java and SQL unescaping, 1.2.3 stores MR and CT separated by one backslash.
        TestEnv.update("insert into Dcstudy (STYIUID, NUMOFOBJ, MODALITY) values ('1.2.3', 2, 'MR\\\\CT'), ('1.2.4', 0, null)");
    }

    /** The body of a page, answered with status 200; a post when form is given, headers as name, value pairs. */
    private static String get(String page, String session, String form, String... headers) throws Exception
    {
        String answer = TestEnv.page(server, page, session, form, headers);
        assertTrue(answer, answer.startsWith("200\n"));
        // Removes the four characters "200\n".
        return answer.substring(4);
    }

    @Test
    public void printFriendlyBackAndViewerLinks() throws Exception
    {
        String page = get(PAGE + "&cSize=512", "s1", null);
        // The login-back is the full request URL, percent-encoded, with the port taken from the
        // server's first connector.
        String back = "&cLoginBack=http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
                      + "/cases/report.jsp?cGr%3D1.2.3%26cBack%3D%2Fcases%2Ffolders.jsp%26cSize%3D512\"";
        assertTrue(page.contains("javascript:openPrintFriendly('report.jsp?cGr=1.2.3&cPrintFriendly=true&cSize=512')"));
        assertTrue(page.contains("<A href=\"/cases/folders.jsp\">"));
        assertTrue(page.contains("/cases/getpbs.jsp?cGr=1.2.3" + back));
        assertTrue(page.contains("/cases/getpbs.jsp?cDictate=true&cGr=1.2.3" + back));
        assertTrue(page.contains("javascript:doSubmit(self.document.editForm,'Edit');"));
        // The print-friendly page omits the document.write script.
        assertFalse(get(PAGE + "&cPrintFriendly=true", "s1", null).contains("<SCRIPT>document.write"));
        // RefererHost, a device of the system: the pbs links go there, without the ParentSession the other links keep
        assertFalse(get(PAGE + "&RefererHost=http://h", "s1", null).contains("\"http://h/"));
        TestEnv.write("dotcom.rec", "Devices=\"B\"\nB.Address=\"h\"\n");
        page = get(PAGE + "&RefererHost=http://h&ParentSession=p%2F1", "s1", null);
        assertTrue(page.contains("\"http://h/cases/getpbs.jsp?cGr=1.2.3&cLoginBack="));
        // ParentSession arrives decoded as p/1 and is encoded twice in the other links: p%2F1,
        // then p%252F1.
        assertTrue(page.contains("cGr=1.2.3&ParentSession=p%252F1&cPrintFriendly=true"));
        // no objects: Open disabled
        assertTrue(get("/cases/report.jsp?cGr=1.2.4", "s1", null).contains("title=\"No images to open, or no right to open them\">Open"));
    }

    @Test
    public void editButtonsByRightsAgentAndMode() throws Exception
    {
        String win = "Mozilla/5.0 (Windows NT 10.0)";
        // rad gets the edit-report link and typist the transcribe link.
        assertTrue(get(PAGE, "s1", null, "User-Agent", win).contains("/cases/getpbs.jsp?cEditReport=true&cGr=1.2.3"));
        assertTrue(get(PAGE, "s2", null, "User-Agent", win).contains("/cases/getpbs.jsp?cTranscribe=true&cGr=1.2.3"));
        String viewer = get(PAGE, "s3", null);
        assertTrue(viewer.contains("\">Open</SPAN>") && viewer.contains("<SPAN class=\"button disabled\" title=\"No right to edit reports\">"));
        assertFalse(viewer.contains("deleteReport.jsp"));

        // In Edit mode Print Friendly and Back are disabled, and the edit-study link carries the
        // lock id.
        String edit = get("/cases/report.jsp", "s1", "cGr=1.2.3&cBack=/cases/folders.jsp&cOp=Edit&cIMLockID=L7");
        assertTrue(edit.contains("<SPAN class=\"button disabled\" title=\"Print Friendly\">"));
        assertTrue(edit.contains("<SPAN class=\"button disabled\" title=\"\">Back"));
        assertTrue(edit.contains("<A HREF=\"edit.jsp?cStudy=1.2.3&cIMLockID=L7\""));
        // typist may transcribe but gets the edit-study button disabled.
        assertTrue(get("/cases/report.jsp", "s2", "cGr=1.2.3&cOp=Edit").contains("title=\"No right to edit studies\">Edit study"));
    }

    @Test
    public void deleteReportsLinkWritesItsContext() throws Exception
    {
        String page = get(PAGE, "s1", null);
        // 26 is the length of "deleteReport.jsp?cContext="; the context id runs to the next '&'.
        int at = page.indexOf("deleteReport.jsp?cContext=") + 26;
        String context = page.substring(at, page.indexOf('&', at));
        IMProperties props = new IMProperties();
        props.recRead(IMRequest.getContextFileName("rad", "s1", context));
        // TreeMap sorts the keys for a stable string; cBack is stored as cRealBack, and it is
        // absent when the request has no cBack.
        assertEquals("{cRealBack=/cases/folders.jsp, cStudy=1.2.3}", new java.util.TreeMap<>(props).toString());
        page = get("/cases/report.jsp?cGr=1.2.3", "s1", null);
        at = page.indexOf("deleteReport.jsp?cContext=") + 26;
        props.clear();
        props.recRead(IMRequest.getContextFileName("rad", "s1", page.substring(at, page.indexOf('&', at))));
        assertEquals("{cStudy=1.2.3}", new java.util.TreeMap<>(props).toString());
    }

    @Test
    public void panelListsTemplatesSeedingModalitiesFromTheProfile() throws Exception
    {
        // The profile's ReportTemplates entry gives brain its modalities, which the page writes
        // into brain.prp one per line.
        TestEnv.write("users/rad/profile.ini", "[ReportTemplates]\nbrain=CT|MR\n");
        TestEnv.write("users/rad/report_templates/brain.tmplt", "&FIND=x");
        String page = get("/cases/report.jsp", "s1", "cGr=1.2.3&cOp=Edit");
        assertTrue(page.contains("<div id='crDiv'></div>"));
        assertTrue(page.contains("var currentModalities = [\"CT\",\"MR\"];"));
        assertTrue(page.contains("\"CANNEDREPORT_SAVE_FAILED\":\"Saving the canned report failed:\""));
        assertTrue(page.contains("new CannedReport( \"brain\", \"&FIND=x\", {\"modalities\":\"CT\\nMR\"} );"));
        assertTrue(page.contains("new CannedReportPanel();"));
        assertEquals("CT\nMR", IMProperties.readValueFromFile(TestEnv.file("users/rad/report_templates/brain.prp").getPath(), "modalities", null));
        // Panel shown or hidden by ViewerVersion: 7.100 hides it and 7.200 shows it; the plain
        // view without Edit never shows it.
        assertFalse(get("/cases/report.jsp", "s1", "cGr=1.2.3&cOp=Edit", "ViewerVersion", "7.100").contains("crDiv"));
        assertTrue(get("/cases/report.jsp", "s1", "cGr=1.2.3&cOp=Edit", "ViewerVersion", "7.200").contains("crDiv"));
        assertFalse(get(PAGE, "s1", null).contains("crDiv"));
        // an approved report: no panel
        TestEnv.update("insert into Dcreport (SRCSTUDY, FNAME, STATUS) values ('1.2.3', 'r1.rec', 'APPROVED')");
        assertFalse(get("/cases/report.jsp", "s1", "cGr=1.2.3&cOp=Edit").contains("crDiv"));
    }

    @Test
    public void cannedReportSavedListedAndDeleted() throws Exception
    {
        String save = "cOp=save&cName=chest&cModalities=CT&cContent=";
        // The decoded content is "encode_mode=utf8&FIND=%C3%A9&A%2BB=c%20d". It is stored in
        // legacy form: the marker dropped, é as Latin-1 %E9, and the space as +.
        assertEquals("OK", get("/cases/cannedReport.jsp", "s1", save + "encode_mode%3Dutf8%26FIND%3D%25C3%25A9%26A%252BB%3Dc%2520d"));
        assertEquals("&FIND=%E9&A%2BB=c+d", Files.readString(TestEnv.file("users/rad/report_templates/chest.tmplt").toPath(), StandardCharsets.ISO_8859_1));
        assertEquals("CT", IMProperties.readValueFromFile(TestEnv.file("users/rad/report_templates/chest.prp").getPath(), "modalities", null));
        assertTrue(get("/cases/report.jsp", "s1", "cGr=1.2.3&cOp=Edit").contains("new CannedReport( \"chest\", \"&FIND=%E9&A%2BB=c+d\", {\"modalities\":\"CT\"} );"));
        // Without the encode_mode marker the text is returned unchanged; with it, the marker is
        // removed and empty pairs are kept.
        assertEquals("a=%C3%A9", CannedReportManager.toLegacy("a=%C3%A9"));
        assertEquals("&a&&b=%E9", CannedReportManager.toLegacy("encode_mode=utf8&a&&b=%C3%A9"));

        // A name with a path separator is refused, and no file is written outside the templates
        // folder.
        assertEquals("Invalid canned report name: ../x.tmplt", get("/cases/cannedReport.jsp", "s1", save.replace("chest", "..%2Fx") + "a%3Db"));
        assertFalse(TestEnv.file("users/rad/x.tmplt").exists());

        // Deleting removes both the .tmplt and the .prp file.
        assertEquals("OK", get("/cases/cannedReport.jsp", "s1", "cOp=delete&cName=chest"));
        assertFalse(TestEnv.file("users/rad/report_templates/chest.tmplt").exists() || TestEnv.file("users/rad/report_templates/chest.prp").exists());
        assertFalse(get("/cases/report.jsp", "s1", "cGr=1.2.3&cOp=Edit").contains("new CannedReport("));
        // a user without a folder gets one from the users tool
        assertEquals("OK", get("/cases/cannedReport.jsp", "s3", "cOp=delete&cName=none"));
        assertTrue(TestEnv.file("users/viewer").isDirectory());
    }
}
