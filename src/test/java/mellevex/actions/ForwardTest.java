/*
 * Drives the users' list pages and the forward action over HTTP with sessions s1 for u1 and s2 for
 * u2, and calls DcForward.initRun directly. Each test starts from cleared tables with a fixed set
 * of targets and services; the forward settings of list urgent live in users/u1/urgent.fwd,
 * written directly or through the save form. Runs send the three files of study 1.2.3 to a peer
 * stub on a port picked in setUp, and received() empties the stub's folder after each read.
 */
package mellevex.actions;

import mellevex.TestEnv;
import mellevex.WebTest;
import mellevex.util.IMProperties;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The users' lists and their forward action through the pages, with the DICOM peer stand-in on a
 * loopback port, and the rules the run rests on.
 */
public class ForwardTest extends WebTest
{
    /**
     * The run request: with cRun=true, listaction.jsp forwards study 1.2.3 using the list's saved
     * settings instead of showing the settings form.
     */
    private static final String RUN = "/cases/listaction.jsp?cList=urgent&cAction=AFWD&cRun=true&cStudy=1.2.3";

    /** The peer's port: a free one, as other test runs may hold a fixed one. */
    private static int port;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port; the socket is closed right away so the peer
        // stub can bind it.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        TestEnv.clear();
        TestEnv.update("insert into Sessions values ('s1', 'u1'), ('s2', 'u2')");
        TestEnv.update("insert into Access values ('u1', 'F', null), ('u2', 'S', null)");
        // PEER points at the stub's port and NOSTORE at a fixed one; ARCH, WS1 and NUL have no
        // address, and of these initRun keeps ARCH and NUL but drops WS1.
        TestEnv.update("insert into Targets values ('PEER', 'D', 'PEERAE', '127.0.0.1', " + port + "), ('NOSTORE', 'D', 'X', '127.0.0.1', 11102),"
                       + " ('ARCH', 'H', null, null, null), ('WS1', 'W', null, null, null), ('NUL', null, null, null, null)");
        TestEnv.update("insert into DevServ values ('PEER', 'StrP'), ('PEER', 'QR'), ('NOSTORE', 'ARtv')");
        TestEnv.update("insert into UsersLists values ('u1', 'urgent', 3, null)");
    }

    private static String get(String page, String session) throws Exception
    {
        return TestEnv.page(server, page, session, null);
    }

    private static IMProperties settings() throws Exception
    {
        IMProperties p = new IMProperties();
        p.recRead(TestEnv.file("users/u1/urgent.fwd").getPath());
        return p;
    }

    private static void dicom(String file, String sopClass, String uid) throws Exception
    {
        // The dump gives each file its SOP class, its own instance UID and study 1.2.3; dump2dcm
        // turns it into a DICOM file and must exit 0.
        TestEnv.write("dump.txt", "(0008,0016) UI [" + sopClass + "]\n(0008,0018) UI [" + uid + "]\n(0020,000d) UI [1.2.3]\n");
        File f = TestEnv.file("repository/data/1.2.3/" + file);
        f.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("dump2dcm", TestEnv.file("dump.txt").getPath(), f.getPath()).start().waitFor());
        TestEnv.update("insert into Dcobject (STYIUID, FNAME, SOPCLUID) values ('1.2.3', '" + file + "', '" + sopClass + "')");
    }

    /** The study 1.2.3 with an image, an SR and a PbR report, and the peer stand-in started. */
    private static Process studyAndPeer() throws Exception
    {
        dicom("IMG1.dcm", "1.2.840.10008.5.1.4.1.1.7", "1.2.3.1");
        dicom("SR1.dcm", "1.2.840.10008.5.1.4.1.1.88.11", "1.2.3.2");
        dicom("PBR1.dcm", "1.2.826.0.1.3680043.2.93.1.0.1", "1.2.3.3");
        // Started with the AE title PEERAE from the Targets row, the picked port and the peer
        // folder that received() reads.
        Process peer = new ProcessBuilder("stubs/dicom-peer.sh", "PEERAE", String.valueOf(port), TestEnv.file("peer").getPath()).start();
        // Up to 100 tries of 100 ms for the stub to accept a connection; the process is returned
        // either way.
        for (int i = 0; i < 100; i++)
        {
            try (Socket s = new Socket("127.0.0.1", port))
            {
                return peer;
            }
            catch (Exception e)
            {
                Thread.sleep(100);
            }
        }
        return peer;
    }

    /** The files the peer received, which are then removed. */
    private static List<String> received()
    {
        String[] names = TestEnv.file("peer").list();
        Arrays.sort(names);
        // Deleting after listing means each call reports only what arrived since the previous one.
        Arrays.stream(TestEnv.file("peer").listFiles()).forEach(File::delete);
        return List.of(names);
    }

    @Test
    public void userListsShowTheActionColumnsTheRightsAllow() throws Exception
    {
        String page = get("/cases/userlists.jsp?cShowSizes=true", "s1");
        // With cShowSizes the table gets No. of Items, and u1's rights add a sortable Forward
        // column.
        assertTrue(page.contains("List Name</A></TH>\n<TH>No. of Items</TH>\n<TH><A href=\"?cShowSizes=true&amp;sort=a_AFWD\">Forward</A>"));
        // The Forward cell is blank while u1 has no urgent.fwd; after a save it shows yes.
        assertTrue(page.contains("<TD>u1</TD>\n<TD>urgent</TD>\n<TD>3</TD>\n<TD>&nbsp;</TD>"));
        assertFalse(page.contains("qf_LITM"));
        page = get("/cases/userlists.jsp", "s2");
        assertTrue(page.contains("List Name") && !page.contains("Forward") && !page.contains("No. of Items"));
        assertTrue(get("/cases/listaction.jsp?cList=urgent&cAction=AFWD", "s2").startsWith("403"));
    }

    @Test
    public void formOffersTheForwardableTargets() throws Exception
    {
        TestEnv.write("users/u1/urgent.fwd", "TARGET=\"PEER\"\n");
        String page = get("/cases/listaction.jsp?cList=urgent&cAction=AFWD", "s1");
        assertTrue(page.contains("</TITLE>\n<SCRIPT>\nfunction doSubmit()"));
        // Only PEER and WS1 are offered, and PEER is preselected from the TARGET in urgent.fwd.
        assertTrue(page.contains("name=cTarget>\n<OPTION  SELECTED>PEER</OPTION>\n<OPTION >WS1</OPTION>\n</SELECT>"));
        assertTrue(page.contains("name=\"cUpdate\" checked>") && page.contains("name=cSave value=true"));
        // Once this device's own entry in dotcom.rec is marked DbOnly, PEER drops out and the
        // cUpdate box is gone.
        TestEnv.write("dotcom.rec", "SelfId=\"d1\"\nd1.DbOnly=\"yes\"\n");
        page = get("/cases/listaction.jsp?cList=urgent&cAction=AFWD", "s1");
        assertTrue(page.contains("name=cTarget>\n<OPTION >WS1</OPTION>\n</SELECT>") && !page.contains("cUpdate"));
        // Renaming DevServ makes the target query fail: the page answers 500 and shows the failing
        // SQL.
        TestEnv.update("alter table DevServ rename to DevServGone");
        try
        {
            page = get("/cases/listaction.jsp?cList=urgent&cAction=AFWD", "s1");
            assertTrue(page.startsWith("500") && page.contains("SELECT distinct ID FROM Targets left join DevServ ON ID=DEVICE"));
        }
        finally
        {
            // Put back in finally because every later test inserts into DevServ.
            TestEnv.update("alter table DevServGone rename to DevServ");
        }
    }

    @Test
    public void saveStoresTheChoicesAndUntickedBoxes() throws Exception
    {
        String form = "cList=urgent&cAction=AFWD&cSave=true";
        TestEnv.page(server, "/cases/listaction.jsp", "s1", form + "&cTarget=PEER&cTarget=WS1&cReportOnly=yes");
        // The two targets are joined by a space, and the unticked cUpdate box is stored as
        // NOUPDATES yes.
        assertEquals(Map.of("TARGET", "PEER WS1", "NOUPDATES", "yes", "REPORTONLY", "yes"), settings());
        assertTrue(get("/cases/userlists.jsp", "s1").contains("<TD>urgent</TD>\n<TD>yes</TD>"));
        String page = TestEnv.page(server, "/cases/listaction.jsp", "s1", form + "&cUpdate=yes");
        // A save with no cTarget keeps TARGET, while ticking cUpdate and leaving cReportOnly
        // unticked drop both flags.
        assertEquals(Map.of("TARGET", "PEER WS1"), settings());
        assertTrue(page.contains("<OPTION  SELECTED>WS1</OPTION>") && page.contains("name=\"cReportOnly\">"));
    }

    @Test
    public void runForwardsTheStudyToThePeer() throws Exception
    {
        Process peer = studyAndPeer();
        try
        {
            // WS1 is skipped and GONE, with no Targets row, is only logged, while the run still
            // reports the study forwarded.
            TestEnv.write("users/u1/urgent.fwd", "TARGET=\"PEER WS1 GONE\"\n");
            assertTrue(get(RUN, "s1").contains("<P>1.2.3: forwarded</P>"));
            // All three objects of the study arrive, as named by the stub.
            assertEquals(List.of("SC.1.2.3.1", "SRt.1.2.3.2", "UNKNOWN.1.2.3.3"), received());
            assertTrue(new String(Files.readAllBytes(TestEnv.file("log/mellevex.log").toPath())).contains("Device 'GONE' was not found"));
            TestEnv.write("users/u1/urgent.fwd", "TARGET=\"PEER\"\nREPORTONLY=\"yes\"\n");
            assertTrue(get(RUN, "s1").contains("<P>1.2.3: forwarded</P>"));
            // REPORTONLY sends only the SR and PbR objects.
            assertEquals(List.of("SRt.1.2.3.2", "UNKNOWN.1.2.3.3"), received());
            TestEnv.write("users/u1/urgent.fwd", "TARGET=\"NOSTORE PEER\"\n");
            // With NOSTORE listed the study fails, and the empty check below shows PEER got
            // nothing from this or the next two runs.
            assertTrue(get(RUN, "s1").contains("<P>1.2.3: failed</P>"));
            TestEnv.write("users/u1/urgent.fwd", "TARGET=\"WS1\"\n");
            // WS1 alone is skipped and GONE alone fails for lack of any target, matching SKIP and
            // FAILED from initRun.
            assertTrue(get(RUN, "s1").contains("Skipped"));
            TestEnv.write("users/u1/urgent.fwd", "TARGET=\"GONE\"\n");
            assertTrue(get(RUN, "s1").contains("Failed: no target"));
            assertEquals(List.of(), received());
        }
        finally
        {
            peer.destroy();
            peer.waitFor();
        }
        // With the stub stopped, PEER can no longer be reached and the run fails.
        TestEnv.write("users/u1/urgent.fwd", "TARGET=\"PEER\"\n");
        assertTrue(get(RUN, "s1").contains("<P>1.2.3: failed</P>"));
    }

    @Test
    public void noUpdatesKeepsASentStudyFromBeingSentAgain() throws Exception
    {
        Process peer = studyAndPeer();
        try
        {
            TestEnv.write("users/u1/urgent.fwd", "TARGET=\"PEER\"\nNOUPDATES=\"yes\"\n");
            get(RUN, "s1");
            assertEquals(3, received().size());
            // A second run with NOUPDATES still reports forwarded but sends nothing, since the
            // study already went to PEER.
            assertTrue(get(RUN, "s1").contains("<P>1.2.3: forwarded</P>"));
            assertEquals(List.of(), received());
            TestEnv.write("users/u1/urgent.fwd", "TARGET=\"PEER\"\n");
            get(RUN, "s1");
            // Without NOUPDATES the same study is sent in full again.
            assertEquals(3, received().size());
        }
        finally
        {
            peer.destroy();
            peer.waitFor();
        }
    }

    @Test
    public void initRunKeepsTheDevicesToSendTo() throws Exception
    {
        DcForward f = new DcForward();
        f.m_prop.setProperty("TARGET", "WS1 ARCH NUL GONE");
        assertEquals(DcAction.InitStatus.OK, TestEnv.closingStatements(f::initRun));
        // m_devices keeps, in TARGET order, only the devices to send to: WS1 is dropped, and GONE
        // too, having no Targets row.
        assertEquals(List.of("ARCH", "NUL"), f.m_devices);
        f.m_prop.setProperty("TARGET", "WS1");
        // A list of nothing but WS1 is skipped, while an empty or wholly unknown list fails.
        assertEquals(DcAction.InitStatus.SKIP, f.initRun());
        f.m_prop.setProperty("TARGET", "");
        assertEquals(DcAction.InitStatus.FAILED, f.initRun());
        f.m_prop.setProperty("TARGET", "GONE");
        assertEquals(DcAction.InitStatus.FAILED, f.initRun());
    }
}
