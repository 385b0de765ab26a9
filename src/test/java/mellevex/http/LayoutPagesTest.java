/*
 * Exercises layout-driven pages through the Jetty server. edit.jsp shows and saves study fields
 * from the shipped edit.xml, range.jsp lists a multi-value input's choices, and layoutedit.jsp
 * edits a layout part's properties. Each request goes through get, which sends the session cookie
 * and posts a form when one is given. Tests that rewrite edit.xml, or write a copy of it, restore
 * or delete the file in a finally block so later tests see the shipped layout.
 */
package mellevex.http;

import mellevex.TestEnv;
import mellevex.WebTest;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.Layout;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The layout pages through the web server: a study edited through the shipped edit.xml, a
 * layout's properties edited, the values a multi-value input offers.
 */
public class LayoutPagesTest extends WebTest
{

    @Before
    public void setUp() throws Exception
    {
        TestEnv.clear();
        TestEnv.insertSchemaRows();
        TestEnv.update("insert into Sessions values ('s1', 'admin'), ('s2', 'viewer')");
        TestEnv.update("insert into Access values ('admin', 'SAE', null), ('viewer', 'S', null)");
        // After Java and SQL escaping, one backslash is left, so 1.2.3 stores CT\MR. 1.2.4 stores
        // 'YES' in upper case.
        TestEnv.update("insert into Dcstudy (STYIUID, ISORDER, MODALITY) values ('1.2.3', 'yes', 'CT\\\\MR'), ('1.2.4', 'YES', null)");
    }

    /** The status and body of a page; a post when form is given. */
    private static String get(String page, String session, String form) throws Exception
    {
        // The server's port is chosen at start, and the first connector reports it.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + page).openConnection();
        c.setRequestProperty("Cookie", "sessionid=" + session);
        if (form != null)
        {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream())
            {
                out.write(form.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        // For codes of 400 and above getInputStream throws, so the error stream is read to still
        // return the body.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream())
        {
            // The status comes first, so callers test it with startsWith.
            return c.getResponseCode() + "\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void editShowsAndSavesTheShippedInputs() throws Exception
    {
        String page = get("/cases/edit.jsp?cStudy=1.2.3", "s1", null);
        assertTrue(page.contains("<FORM name=editForm method=post>"));
        // Hidden qo_ fields carry the value the form showed, and qe_ fields carry the edited
        // value.
        assertTrue(page.contains("<input type=hidden name=\"qo_study_ISOR\" id=\"qo_study_ISOR\" value=\"yes\">"));
        assertTrue(page.contains("<input checked=\"checked\" type=checkbox id=\"qe_study_ISOR_CB\""));
        assertTrue(page.contains("registerInput('qe_study_ISOR', 'checkboxYN');"));
        assertTrue(page.contains("<input type=hidden name='qe_study_MODY' value=\"CT\\MR\" id='study_MODY'>"));
        // The selector takes its choices from modalities.lst; a backslash separates stored values.
        assertTrue(page.contains("registerMSH( \"study_MODY\", \"modalities.lst\", null, \"\\\\\", \";\", false, 10);"));
        assertTrue(page.contains("focusInput(\"qe_study_ISOR_CB\")"));

        get("/cases/edit.jsp?cStudy=1.2.3", "s1", "qe_study_ISOR=no&qo_study_ISOR=yes&qe_study_MODY=CT%5CUS&qo_study_MODY=CT%5CMR&cOp=Save");
        assertEquals(List.of("1.2.3|no|CT\\US", "1.2.4|YES|null"), TestEnv.rows("select STYIUID, ISORDER, MODALITY from Dcstudy order by 1"));
    }

    @Test
    public void aChangeRefusedForAMissingMandatoryFieldIsStoredByTheNextSave() throws Exception
    {
        Path edit = Path.of(Layout.getPath("edit.xml"));
        String xml = Files.readString(edit);
        // Marks each input that has a range attribute as mandatory, including the modalities input
        // emptied in the post below.
        Files.writeString(edit, xml.replace(" range=", " mandatory=\"true\" range="));
        try
        {
            String page = get("/cases/edit.jsp?cStudy=1.2.3", "s1", "qe_study_ISOR=no&qo_study_ISOR=yes&qe_study_MODY=&qo_study_MODY=CT%5CMR&cOp=Save");
            // The refused page keeps the posted "no" in qo_study_ISOR.
            assertTrue(page.contains("Please fill in the mandatory fields: ") && page.contains("id=\"qo_study_ISOR\" value=\"no\""));
            // posted as the returned form posts it: its qo_ hold the refused values
            get("/cases/edit.jsp?cStudy=1.2.3", "s1", "qe_study_ISOR=no&qo_study_ISOR=no&qe_study_MODY=US&qo_study_MODY=&cOp=Save");
            assertEquals(List.of("no|US"), TestEnv.rows("select ISORDER, MODALITY from Dcstudy where STYIUID='1.2.3'"));
        }
        finally
        {
            Files.writeString(edit, xml);
        }
    }

    @Test
    public void onlyYesIsCheckedAndPrintFriendlyOrNoRightShowsPlainText() throws Exception
    {
        // The stored upper-case 'YES' is not checked, so the hidden value is "no".
        assertTrue(get("/cases/edit.jsp?cStudy=1.2.4", "s1", null).contains("id=\"qe_study_ISOR\" value=\"no\""));
        // the labels are the fields' names, as the fields table gave them when first read
        String plain = "<TR><TD>" + IMBaseFieldManager.staticGetUiName("ISOR") + "</TD><TD>yes</TD></TR>\n<TR><TD>"
                       + IMBaseFieldManager.staticGetUiName("MODY") + "</TD><TD>CT\\MR</TD></TR>";
        String page = get("/cases/edit.jsp?cStudy=1.2.3&cPrintFriendly=true", "s1", null);
        assertTrue(page.contains(plain) && !page.contains("<FORM"));
        // without the right E nothing is shown for editing, and a post stores nothing
        assertTrue(get("/cases/edit.jsp?cStudy=1.2.3", "s2", "qe_study_ISOR=no&cOp=Save").contains(plain));
        assertEquals(List.of("yes"), TestEnv.rows("select ISORDER from Dcstudy where STYIUID='1.2.3'"));
        // An unknown study gives status 500.
        assertTrue(get("/cases/edit.jsp?cStudy=9.9", "s1", null).startsWith("500"));
    }

    @Test
    public void rangeGivesTheFileLinesOrTheStoredValues() throws Exception
    {
        String file = get("/cases/range.jsp?cFile=modalities.lst", "s1", null);
        assertTrue(file.startsWith("200\n[[\"CR\",\"Computed Radiography\"],[\"CT\",\"Computed Tomography\"],"));
        // A cField naming study_MODY between a prefix and a suffix lists the stored values, each
        // as a value and label pair.
        assertEquals("200\n[[\"CT\\\\MR\",\"CT\\\\MR\"]]", get("/cases/range.jsp?cField=study_MODY_x", "s1", null));
        // For this cField, range.jsp answers with an empty list.
        assertEquals("200\n[]", get("/cases/range.jsp?cField=x_concat(SID,0x3a,USERID)%20from%20Sessions%20--%20_x", "s2", null));
    }

    @Test
    public void layoutEditRefusesAnInvalidPartAndRewritesAValidOne() throws Exception
    {
        File layout = new File(Layout.getPath("t7test.xml"));
        String xml = Files.readString(Path.of(Layout.getPath("edit.xml")));
        // The test edits a copy named t7test, so the shipped edit.xml is left alone.
        Files.writeString(layout.toPath(), xml);
        try
        {
            String page = get("/cases/layoutedit.jsp?cLayout=t7test", "s1", null);
            // The layout page links each part by its id.
            assertTrue(page.contains("id=&quot;<A href=\"?cLayout=t7test&amp;cPart=modalities\">modalities</A>&quot;"));
            assertTrue(get("/cases/layoutedit.jsp?cLayout=t7test&cPart=modalities", "s1", null)
                       .contains("<INPUT type=text name=\"p_range\" value=\"FILE:modalities\">"));
            // An invalid range and an empty required content are both refused, and the file is
            // left byte for byte unchanged.
            page = get("/cases/layoutedit.jsp?cLayout=t7test&cPart=modalities", "s1", "cOp=Save&p_range=X:foo");
            assertTrue(page.contains("The required property &quot;range&quot; is malformed (X:foo) in mellevex.layout.macro.input.MultiValueInputMacro modalities"));
            page = get("/cases/layoutedit.jsp?cLayout=t7test&cPart=order", "s1", "cOp=Save&p_content=");
            assertTrue(page.contains("Required property &quot;content&quot; missing"));
            assertEquals(xml, Files.readString(layout.toPath()));

            get("/cases/layoutedit.jsp?cLayout=t7test&cPart=modalities", "s1", "cOp=Save&p_range=DB:&p_mandatory=true");
            assertFalse(xml.equals(Files.readString(layout.toPath())));
            assertTrue(Files.readString(layout.toPath()).contains(" range=\"DB:\""));
            assertTrue(Files.readString(layout.toPath()).contains(" mandatory=\"true\""));
        }
        finally
        {
            layout.delete();
        }
    }
}
