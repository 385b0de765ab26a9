/*
 * Drives the viewer's configuration, profile-read, profile-save and profile-copy pages through the
 * test server with fixed sessions. It also calls ViewerProfileManager directly to build another
 * user's configuration. Each reply is compared as the status code, a newline and the body. Files
 * written into conf/ by a plain relative path are deleted after each test by removeConf.
 */
package mellevex.http;

import mellevex.TestEnv;
import mellevex.WebTest;
import mellevex.jsputil.ViewerProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The pages the viewer calls, as a signed-in user: configuration, profile reading, saving and
 * copying. The viewer configuration files are put in CONF (conf/) for a test and removed after.
 */
public class ViewerPagesTest extends WebTest
{
    /**
     * The viewer config files a test may write into conf/. removeConf deletes each of them whether
     * or not the test wrote it.
     */
    private static final String[] CONF_FILES = {"nameformat.cfg", "series_description_keywords.xml", "spmiketypes.conf"};

    @Before
    public void setUp() throws Exception
    {
        TestEnv.clear();
        // Every test starts from an empty environment. Session s1 signs in u1, whose access row
        // names group g1, and s2 signs in u2 with no group. u3 has an access row with empty rights
        // but no session.
        TestEnv.update("insert into Sessions values ('s1', 'u1'), ('s2', 'u2')");
        TestEnv.update("insert into Access values ('u1', 'SAE', 'g1'), ('u2', 'SAE', null), ('u3', '', null)");
    }

    @After
    public void removeConf()
    {
        // File.delete returns false instead of throwing for a file that was never written, so
        // tests that write none of these pass through.
        for (String name : CONF_FILES) new File("conf/" + name).delete();
    }

    /** The status and text of a page; a POST of the form body when one is given. */
    private static String call(String page, String session, String body) throws Exception
    {
        // The reply comes back as one string, the status code, a newline, then the page text,
        // which is how every assertion here compares it.
        return TestEnv.page(server, page, session, body);
    }

    private static String read(String path) throws Exception
    {
        // Profiles are read as UTF-8 so they can be compared exactly, line endings included.
        return new String(Files.readAllBytes(TestEnv.file(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void configHoldsServerFilesGroupDefaultAndHangingProtocols() throws Exception
    {
        // The quoted Name value holds a real newline between %L and %F; the expected XML shows it
        // as the two characters backslash and n inside <Name>.
        Files.writeString(new File("conf/nameformat.cfg").toPath(), "Name=\"%L\n%F\"\n");
        // The expected <XML> element keeps only the root element <kw>, without the XML declaration
        // or the comment.
        Files.writeString(new File("conf/series_description_keywords.xml").toPath(), "<?xml version=\"1.0\"?><!-- keywords --><kw><k>HEAD</k></kw>");
        Files.writeString(new File("conf/spmiketypes.conf").toPath(), "Mic=b,c\n");
        // spmiketypes exists in conf/ (b,c) and in download/ (a,b); the expected <Mic>a,b,c</Mic>
        // lists download's entries first and b only once.
        TestEnv.write("download/spmiketypes.conf", "Mic=a,b\n");
        TestEnv.write("dicom/mappings/global/viewer.map", "map text");
        TestEnv.write("users/#g1/profile.xml", "<g/>");
        // Of the saved layouts, CT takes its modalities from the modality[CT MR] part of its state
        // and shows them as CT,MR. P has none and gets Default, and ~t does not appear in the
        // output.
        TestEnv.write("users/u1/profile.ini", "[SavedLayouts]\nCT=modality[CT MR] x\n~t=y\nP=z\n[Rules]\nHangingProtocolLearning=1\nRules=1 a1 b1 c\n");
        // An empty jar under plugins/v8; the plugins reply below must list it by name and
        // last-modified time.
        TestEnv.write("viewerdefaults/plugins/v8/p.jar", "");
        // Without plugins=true the whole reply is fixed: the group's profile.xml goes under
        // <userdefault>, the server files under <server>, and u1's profile.ini becomes
        // HangingProtocol XML under <user>.
        assertEquals("200\n<config><userdefault><g/></userdefault><server><guiformat><nameformat><Name>%L\\n%F</Name></nameformat></guiformat>"
                     + "<coercion>map text</coercion><series_description_keywords><XML><kw><k>HEAD</k></kw></XML></series_description_keywords>"
                     + "<spmiketypes><Mic>a,b,c</Mic></spmiketypes></server><user><HangingProtocol><Layouts><XML><HPs>"
                     + "<HP><Name>CT</Name><Modality>CT,MR</Modality><State>modality[CT MR] x</State></HP>"
                     + "<HP><Name>P</Name><Modality>Default</Modality><State>z</State></HP></HPs></XML></Layouts>"
                     + "<HangingProtocolLearning><I>1</I></HangingProtocolLearning><Rules><S>1 a1 b1 c</S></Rules></HangingProtocol></user></config>",
                     call("/cases/getuserconfig.jsp", "s1", null));
        // With plugins=true a <plugins> entry of name:lastModified, ended by a newline, is added,
        // and there is still no <language> element.
        String plugins = call("/cases/getuserconfig.jsp?plugins=true", "s1", null);
        assertTrue(plugins.contains("<plugins>p.jar:" + TestEnv.file("viewerdefaults/plugins/v8/p.jar").lastModified() + "\n</plugins>"));
        assertFalse(plugins.contains("<language>"));

        // The media creator asks for another user: its own profile.xml, else its own profile.ini;
        // no group, no dateformat, no plugins.
        TestEnv.write("users/u2/profile.xml", "<p2/>");
        TestEnv.write("users/u2/profile.ini", "[SavedLayouts]\nU2=q\n");
        // The session's cookie names s1, so the caller is u1 while the data asked for is u2's.
        mellevex.imsession.IMSession session = new mellevex.imsession.IMSession(null, null);
        session.COOKIE.setProperty("sessionid", "s1");
        String u2 = ViewerProfileManager.getAllDataForViewer(session, "u2", false);
        assertTrue(u2, u2.startsWith("<config><p2/><server><guiformat><nameformat>") && !u2.contains("<userdefault>") && !u2.contains("dateformat"));
        assertFalse(u2.contains("<user>") || u2.contains("<plugins>"));
        TestEnv.file("users/u2/profile.xml").delete();
        // Once profile.xml is gone, u2's profile.ini is read and its layout U2 becomes the first
        // HP.
        assertTrue(ViewerProfileManager.getAllDataForViewer(session, "u2", false).contains("<HPs><HP><Name>U2</Name>"));
    }

    @Test
    public void profileIsReadWithCrLfFromUserOrGroupAndUnmarked() throws Exception
    {
        // With no profile for the user or the group, the page answers 200 with an empty body.
        assertEquals("200\n", call("/cases/getuserprofile.jsp", "s1", null));
        // The group file starts with the modification mark. Reading it through the page returns
        // the rest with CRLF endings, rewrites the file without the mark, and keeps the marked
        // text in profile.ini.bak.
        TestEnv.write("users/#g1/profile.ini", ViewerProfileManager.MODSTRING + "\n[A]\nx=1\n");
        assertEquals("200\n[A]\r\nx=1\r\n", call("/cases/getuserprofile.jsp", "s1", null));
        assertEquals("[A]\nx=1\n", read("users/#g1/profile.ini"));
        assertTrue(read("users/#g1/profile.ini.bak").startsWith(ViewerProfileManager.MODSTRING));
        // With both present the user's own profile.ini is served instead of the group's, and text
        // already in CRLF comes back as it is.
        TestEnv.write("users/u1/profile.ini", "[B]\r\ny=2\r\n");
        assertEquals("200\n[B]\r\ny=2\r\n", call("/cases/getuserprofile.jsp", "s1", null));
    }

    @Test
    public void savingStaysInTheUsersFolder() throws Exception
    {
        TestEnv.write("users/u2/profile.xml", "<u2/>");
        // The form body is URL-encoded: data=%3Cp%2F%3E decodes to <p/>, which lands in u1's
        // folder as the only file there.
        assertEquals("200\nOK", call("/cases/setuserprofile.jsp", "s1", "file=profile.xml&data=%3Cp%2F%3E"));
        assertEquals("<p/>", read("users/u1/profile.xml"));
        assertEquals(1, TestEnv.file("users/u1").list().length);
        // A name with ../ is refused with an error text under status 200, and u2's profile stays
        // as written.
        assertEquals("200\nERROR: Invalid profile file name", call("/cases/setuserprofile.jsp", "s1", "file=../u2/profile.xml&data=x"));
        assertEquals("<u2/>", read("users/u2/profile.xml"));
    }

    @Test
    public void copyReplacesOrUpdatesTheTargetsProfiles() throws Exception
    {
        // The source's [UserSpecific] block appears in none of the expected results, so copying
        // leaves it behind.
        TestEnv.write("users/u1/profile.ini", "[General]\nZoom=2\n[SavedLayouts]\nA=1\n[Rules]\nRules=2 s11 r2 d1\n[UserSpecific]\nPw=x\n");
        String target = "[General]\nZoom=1\nKeep=y\n[SavedLayouts]\nB=2\n[Rules]\nRules=2 s21 q2 d12 s31 q2 d2\n[Mine]\nm=1\n";
        TestEnv.write("users/u2/profile.ini", target);
        new File(TestEnv.root, "users/u3").mkdirs();
        // No from is given, so the source is the caller u1. nobody has no user folder and is named
        // in the error, while u2 and u3 still receive the copy.
        assertEquals("200\nERROR: nobody", call("/cases/copyprofile.jsp?to=u2&to=nobody&to=u3&mode=replace", "s1", null));
        // In replace mode the target becomes the mark line plus the source, with an
        // [EnumAllLayouts] block after [SavedLayouts] listing each layout name followed by
        // backslash and n. The target's own blocks, such as [Mine], are gone.
        String replaced = ViewerProfileManager.MODSTRING + "\n[General]\nZoom=2\n[SavedLayouts]\nA=1\n[EnumAllLayouts]\nEnum=A\\n\n[Rules]\nRules=2 s11 r2 d1\n";
        assertEquals(replaced, read("users/u2/profile.ini"));
        assertEquals(replaced, read("users/u3/profile.ini"));

        TestEnv.write("users/u2/profile.ini", target);
        // Update, called by u2 with from=u1, merges General key by key: Zoom is taken from the
        // source and Keep stays. Layout A is appended after B and [Mine] stays. In Rules the
        // target's s2/q/d1 rule, which shares d1 with the source's s1/r/d1, is dropped, and the
        // source rule follows s3/q/d2.
        assertEquals("200\nOK", call("/cases/copyprofile.jsp?from=u1&to=u2&mode=update", "s2", null));
        assertEquals(ViewerProfileManager.MODSTRING + "\n[General]\nZoom=2\nKeep=y\n[SavedLayouts]\nB=2\nA=1\n[EnumAllLayouts]\nEnum=B\\nA\\n\n"
                     + "[Rules]\nRules=2 s31 q2 d22 s11 r2 d1\n[Mine]\nm=1\n", read("users/u2/profile.ini"));

        TestEnv.write("users/u2/profile.ini", target);
        // Overwrite with block=General and block=Rules replaces just those two blocks outright,
        // losing Keep=y and the target's rules. SavedLayouts keeps only B and [Mine] stays.
        assertEquals("200\nOK", call("/cases/copyprofile.jsp?from=u1&to=u2&mode=overwrite&block=General&block=Rules", "s1", null));
        assertEquals(ViewerProfileManager.MODSTRING + "\n[General]\nZoom=2\n[SavedLayouts]\nB=2\n[EnumAllLayouts]\nEnum=B\\n\n"
                     + "[Rules]\nRules=2 s11 r2 d1\n[Mine]\nm=1\n", read("users/u2/profile.ini"));
        // A source user without a profile gives the error text no profile.
        assertEquals("200\nERROR: no profile", call("/cases/copyprofile.jsp?from=u3x&to=u2", "s1", null));
        // A source whose Rules block holds no rules leaves the target's rules as they are.
        TestEnv.write("users/u1/profile.ini", "[Rules]\nHangingProtocolLearning=1\n");
        TestEnv.write("users/u2/profile.ini", target);
        assertEquals("200\nOK", call("/cases/copyprofile.jsp?to=u2&mode=update", "s1", null));
        // The target is unchanged apart from the mark and the Enum block: its Rules line stays,
        // and HangingProtocolLearning is not added to it.
        assertEquals(ViewerProfileManager.MODSTRING + "\n" + target.replace("[Rules]", "[EnumAllLayouts]\nEnum=B\\n\n[Rules]"), read("users/u2/profile.ini"));

        // A later target gets what it gets alone: the update of u2 changes no block of the source.
        String source = "[PrintPanelSrv]\nFullBlockOverwrite=1\n[Rules]\nHangingProtocolLearning=1\nRules=2 s11 r2 d1\n";
        TestEnv.write("users/u1/profile.ini", source);
        TestEnv.write("users/u2/profile.ini", "[PrintPanelSrv]\nTray=2\n");
        // u3's profile is removed, so its copy is built from the source alone.
        TestEnv.file("users/u3/profile.ini").delete();
        assertEquals("200\nOK", call("/cases/copyprofile.jsp?to=u2&to=u3", "s1", null));
        // u3 gets the source text exactly behind the mark, FullBlockOverwrite key included.
        assertEquals(ViewerProfileManager.MODSTRING + "\n" + source, read("users/u3/profile.ini"));
    }
}
