/*
 * Exercises prior-study handling for patient P1. It covers the priors.jsp page, the queued
 * prior.AutoRetrieve task and the tasks it schedules, the rules of priorretrieve.cfg, the
 * prior-relevancy web service, and a remote PriorToolbox call through RMISubstitute. setUp builds
 * local Dcstudy rows and, for each device, dicomquery/<device>/<uid> files holding a remote
 * study's tags. Config files go through config, which moves each file's modification time forward.
 * tasks lists the queued task commands in task-id order.
 */
package mellevex.jsputil;

import mellevex.TestEnv;
import mellevex.WebTest;
import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.IMKey;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The prior studies: their page, the automatic retrieve task, the relevancy service stand-in, the
 * call of another device, and the rules they rest on. Patient P1 has 1.1 (CT) and 1.2 (MR, status
 * "-x") here, 1.3 (CT) on the archive ARCH and 1.4 (CT) on the DICOM peer PEER, older in turn.
 */
public class PriorTest extends WebTest
{
    /**
     * Grows by 2000 ms with each config write, so each file written is dated later than the one
     * before. Being static, it carries on across all tests in the class.
     */
    private static long configTime = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception
    {
        TestEnv.clear();
        TestEnv.update("insert into Sessions values ('s1', 'u1'), ('s2', 'u2')");
        TestEnv.update("insert into Access values ('u1', 'SAEO', null), ('u2', 'SAE', null)");
        // 1.1 is the current CT study with 3 objects; 1.2 is an MR study with no objects and
        // status -x.
        TestEnv.update("insert into Dcstudy (STYIUID, PID, PNAME, MODALITY, STYDATETIME, NUMOFOBJ, STATUS, MAINST) values"
                       + " ('1.1', 'P1', 'DOE^JOHN', 'CT', '20240101_100000', 3, 'ok', 50),"
                       + " ('1.2', 'P1', 'DOE^JOHN', 'MR', '20230101_100000', 0, '-x', 50)");
        // In the tasks below ARCH's prior is fetched by RetrieveFromArchive and PEER's by
        // QRRetrieve.
        TestEnv.update("insert into DevServ values ('ARCH', 'Arch'), ('PEER', 'ARtv')");
        // ARCH also holds 1.2, which is local already; the page never offers ARCH 1.2.
        study("ARCH", "1.2", "MR", "20230101");
        study("ARCH", "1.3", "CT", "20220101");
        // 1.3 is on both devices, and the page still lists it in one row.
        study("PEER", "1.3", "CT", "20220101");
        study("PEER", "1.4", "CT", "20210101");
        ReferenceCounter.addReference("STUDYDB", "1.1", "receive");
    }

    private static void study(String device, String uid, String modality, String date) throws Exception
    {
        // Each line is a DICOM tag in (group,element) form with its value in brackets: study
        // instance UID, patient ID, patient name, modalities in study, study date and study time.
        TestEnv.write("dicomquery/" + device + "/" + uid, "(0020,000D) [" + uid + "]\n(0010,0020) [P1]\n(0010,0010) [DOE^JOHN]\n"
                      + "(0008,0061) [" + modality + "]\n(0008,0020) [" + date + "]\n(0008,0030) [100000]\n");
    }

    /** Writes a config file of PRIOR_VAR, each time with a newer date so that it is read again. */
    private static void config(String file, String text) throws Exception
    {
        TestEnv.write("prior/" + file, text);
        // configTime += 2000 is evaluated before the call, so each file gets a time two seconds
        // past the last one written.
        TestEnv.file("prior/" + file).setLastModified(configTime += 2000);
    }

    private static String get(String page, String session) throws Exception
    {
        return TestEnv.page(server, page, session, null);
    }

    private static List<String> tasks() throws Exception
    {
        // Only the 1COM command column is returned, ordered by task id.
        return TestEnv.rows("select 1COM from Task order by 1TID");
    }

    @Test
    public void priorListAndNameLinks() throws Exception
    {
        // SameMod takes priors of the same modality, at most one, so the newest CT prior 1.3 is
        // checked and the older CT 1.4 is only offered.
        config("priorretrieve.cfg", "Rules=\"SameMod\"\nSameMod.Same=\"MODY\"\nSameMod.Limit=\"1\"\n");
        String page = get("/cases/priors.jsp?cStudy=1.1", "s1");
        assertTrue(page, page.startsWith("200") && page.contains("<TITLE>Prior Studies</TITLE>"));
        int[] at = {page.indexOf("<TD>1.1</TD>"), page.indexOf("<TD>1.2</TD>"), page.indexOf("<TD>1.3</TD>"), page.indexOf("<TD>1.4</TD>")};
        // Rows must appear newest first: 1.1, 1.2, 1.3, 1.4.
        assertTrue(Arrays.toString(at), at[0] > 0 && at[0] < at[1] && at[1] < at[2] && at[2] < at[3]);
        // indexOf equal to lastIndexOf shows 1.3, held by ARCH and PEER, appears in one row only.
        assertEquals(page.lastIndexOf("<TD>1.3</TD>"), at[2]);
        assertTrue(page.contains("VALUE=\"ARCH 1.3\" CHECKED") && page.contains("VALUE=\"PEER 1.4\">"));
        // Local studies carry no checkbox here, and 1.2, being local, is not offered from ARCH.
        assertFalse(page.contains("VALUE=\"1.1\"") || page.contains("ARCH 1.2"));
        assertTrue(page.contains("<A href='JavaScript: redirPage_prior3(\"1.1\")'>DOE, JOHN</A>"));
        // Splitting on redirPage_prior gives one piece more than its occurrences, so exactly one
        // such link is on the page, the current study's.
        assertEquals(1, page.split("redirPage_prior").length - 1);

        // cLocalOnly lists only local studies; now 1.1 gets a checkbox while 1.2 does not.
        page = get("/cases/priors.jsp?cStudy=1.1&cLocalOnly=true", "s1");
        assertTrue(page.contains("VALUE=\"1.1\"") && !page.contains("VALUE=\"1.2\"") && !page.contains("<TD>1.3</TD>"));
        // cDebug adds rule-check images and the names of the rules checked.
        page = get("/cases/priors.jsp?cStudy=1.1&cDebug=true", "s1");
        assertTrue(page.contains("cross.gif") && page.contains("Check Rule SameMod"));
        assertTrue(get("/imadmin/art/check.gif", null).startsWith("200\nGIF"));
        page = get("/cases/priors.jsp?cStudy=1.1&cRelevName=r", "s1");
        // With cRelevName the patient name links to getpbs.jsp with a study key made for session
        // s1.
        assertTrue(page.contains("<A href=\"../cases/getpbs.jsp?cGr=1.1&cKey=" + IMKey.genStudyKey("1.1", "s1") + "\">DOE, JOHN</A>"));
        // u2, whose access is SAE rather than u1's SAEO, gets no redirPage_prior link.
        assertFalse(get("/cases/priors.jsp?cStudy=1.1", "s2").contains("redirPage_prior"));
        // cBack carries an encoded cSorts=a_DATE, which sorts by date ascending so 1.4 precedes
        // 1.1; the checked set is unchanged.
        page = get("/cases/priors.jsp?cStudy=1.1&cBack=list.jsp%3FcSorts%3Da_DATE", "s1");
        assertTrue(page.indexOf("<TD>1.4</TD>") < page.indexOf("<TD>1.1</TD>"));
        assertTrue(page.contains("VALUE=\"ARCH 1.3\" CHECKED") && page.contains("VALUE=\"PEER 1.4\">"));
        assertTrue(get("/cases/priors.jsp?cStudy=9.9", "s1").contains("Could not find original study"));
    }

    @Test
    public void autoRetrieve() throws Exception
    {
        // GlobalLimit 3 on top of SameMod approves all three priors, as the rules test also shows.
        config("priorretrieve.cfg", "Rules=\"SameMod\"\nSameMod.Same=\"MODY\"\nSameMod.Limit=\"1\"\nGlobalLimit=\"3\"\n");
        // Starting adds an autoretrieve referrer on 1.1 and queues one prior.AutoRetrieve task,
        // which has not run yet.
        PriorToolbox.startAutoretrieving(new IMScriptContext(null, null), "1.1", null);
        ReferenceCounter rc = new ReferenceCounter("STUDYDB", "1.1");
        rc.load();
        assertTrue(rc.containsReferrer("autoretrieve"));
        assertEquals(Arrays.asList("prior.AutoRetrieve -s \"1.1\""), tasks());
        // Running it queues one task per prior: local 1.2 is only un-aged, 1.4 is fetched from
        // PEER by QR to SELF, and 1.3 from the archive ARCH. Afterwards the autoretrieve referrer
        // is gone.
        IMScript.runQueuedTasks();
        assertEquals(Arrays.asList("prior.UnAgeStudy -s \"1.2\"", "cases.QRRetrieve -s \"1.4\" -f \"PEER\" -t \"SELF\"",
                                   "cases.RetrieveFromArchive -s \"1.3\" -d \"ARCH\""), tasks());
        rc.load();
        assertFalse(rc.containsReferrer("autoretrieve"));
    }

    @Test
    public void autoRetrieveSkips() throws Exception
    {
        StoreState ss = new StoreState("1.1");
        // A study whose store state holds Retrieved=yes gets no task queued.
        ss.setAttribute("Retrieved", "yes");
        ss.save();
        PriorToolbox.startAutoretrieving(new IMScriptContext(null, null), "1.1", null);
        assertEquals(0, tasks().size());

        // With RetrievePriorOrderStatus 60, 1.1 with MAINST 50 is NO_AUTORETRIEVE, and running the
        // task directly returns 0 and queues nothing.
        config("priororder.cfg", "RetrievePriorOrderStatus=\"60\"\n");
        assertEquals(AutoRetrieveStatus.NO_AUTORETRIEVE, PriorToolbox.checkStudyStatus("1.1"));
        assertEquals(0, IMScript.run(new String[] {"prior.AutoRetrieve", "-s", "1.1"}));
        assertEquals(0, tasks().size());
        // Lowering the order status to 50, which matches 1.1's MAINST, gives DO_AUTORETRIEVE.
        config("priororder.cfg", "RetrievePriorOrderStatus=\"50\"\n");
        assertEquals(AutoRetrieveStatus.DO_AUTORETRIEVE, PriorToolbox.checkStudyStatus("1.1"));
        // Dcstudy_D='yes' makes 1.2 count as NOT_IN_DB.
        TestEnv.update("update Dcstudy set Dcstudy_D='yes' where STYIUID='1.2'");
        assertEquals(AutoRetrieveStatus.NOT_IN_DB, PriorToolbox.checkStudyStatus("1.2"));

        PriorToolbox.startAutoretrieving(new IMScriptContext(null, null), "9.9", null);
        IMScript.runQueuedTasks();
        // For the unknown study 9.9 the task still runs, and its row keeps return code 1 in 1RET.
        assertEquals(Arrays.asList("prior.AutoRetrieve -s \"9.9\"|1"), TestEnv.rows("select 1COM, 1RET from Task"));
        TestEnv.update("delete from Task");

        // All priors approved; the archive's one is staged already and the peer offers no retrieve.
        config("priorretrieve.cfg", "GlobalLimit=\"-1\"\n");
        IMSession rs = new IMSession(null, null);
        RelevantResult r = PriorToolbox.getPriorResultForAutoRetrieve(rs, "1.1");
        r.countAll();
        ss = new StoreState("1.3");
        ss.setAttribute("StageState", "Staged");
        ss.save();
        assertTrue(PriorToolbox.isStagedArchive("1.3"));
        TestEnv.update("delete from DevServ where DEVICE='PEER'");
        // doRetrieve returns false, and the only task it queues is the un-age of local 1.2.
        assertFalse(PriorToolbox.doRetrieve(rs, new IMScriptContext(null, null), "1.1", r));
        assertEquals(Arrays.asList("prior.UnAgeStudy -s \"1.2\""), tasks());
        // A STUDYDIR reference with referrer qr_PEER_get counts 1.4 as staged by QR, whether or
        // not the device is named.
        ReferenceCounter.addReference("STUDYDIR", "1.4", "qr_PEER_get");
        assertTrue(PriorToolbox.isStagedQR("1.4") && PriorToolbox.isStagedQR("1.4", "PEER"));
    }

    /** The local priors of 2.1 (CT, newest) that the rules of the config approve. */
    private static String approved(String cfg) throws Exception
    {
        config("priorretrieve.cfg", cfg);
        IMSession rs = new IMSession(null, null);
        // Prior results for the current study 2.1.
        RelevantResult r = PriorToolbox.getPriorResult(rs, "2.1", null, 3, null, false);
        PriorRetrieveManager.SinglePriorRetrieveManager sm = PriorRetrieveManager.createSingleRetrieveManager(rs, "2.1");
        // process returns null when it succeeds.
        assertEquals(null, sm.process(r, rs));
        String s = "";
        // Collects, in UID order, which of 2.2 to 2.4 the manager would auto-retrieve, joined by
        // spaces.
        for (String uid : new String[] {"2.2", "2.3", "2.4"}) s += sm.isAutoRetrieveStudy(uid) ? uid + " " : "";
        return s.trim();
    }

    @Test
    public void rules() throws Exception
    {
        // 2.1 is the current CT study; 2.2 and 2.3 are older CTs and 2.4, the oldest, is MR.
        TestEnv.update("insert into Dcstudy (STYIUID, PID, MODALITY, STYDATETIME) values ('2.1', 'P2', 'CT', '20240101'),"
                       + " ('2.2', 'P2', 'CT', '20230101'), ('2.3', 'P2', 'CT', '20220101'), ('2.4', 'P2', 'MR', '20210101')");
        // A, one same-modality prior, gives 2.2; B, two priors of the same patient, gives 2.2 and
        // 2.3. Their union is 2.2 2.3.
        assertEquals("2.2 2.3", approved("Rules=\"A\nB\"\nA.Same=\"MODY\"\nA.Limit=\"1\"\nB.Same=\"PAID\"\nB.Limit=\"2\"\n"));
        // The result is exactly the two CTs that B's modality match allows, without the MR.
        assertEquals("2.2 2.3", approved("Rules=\"A\nB\"\nA.Same=\"PAID\"\nA.Limit=\"0\"\nB.Same=\"MODY\"\n"));
        // GlobalLimit 3 brings the total to three, adding the MR that the modality rule leaves
        // out.
        assertEquals("2.2 2.3 2.4", approved("Rules=\"A\"\nA.Same=\"MODY\"\nA.Limit=\"1\"\nGlobalLimit=\"3\"\n"));
        // GlobalLimit -1 with no rules approves every prior, while an empty config approves none.
        assertEquals("2.2 2.3 2.4", approved("GlobalLimit=\"-1\"\n"));
        assertEquals("", approved(""));
    }

    @Test
    public void relevancyService() throws Exception
    {
        // The service names 1.4 by its UID (MR: 2) and by its accession alone (CT: 1); the UID decides.
        TestEnv.write("dicomquery/PEER/1.4", "(0020,000D) [1.4]\n(0010,0020) [P1]\n(0008,0050) [A4]\n(0008,0061) [MR]\n(0008,0020) [20210101]\n");
        // A local entry carrying only patient, accession A4 and CT, with no study UID.
        TestEnv.write("dicomquery/local/a4", "(0010,0020) [P1]\n(0008,0050) [A4]\n(0008,0061) [CT]\n");
        study("local", "1.1", "CT", "20240101");
        int port;
        // A free port is found by binding a ServerSocket to port 0 and closing it, so the service
        // can be told to listen there.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        // stubs/priorrelevancy is started with the port and the dicomquery folder.
        Process ws = new ProcessBuilder("stubs/priorrelevancy", "" + port, TestEnv.file("dicomquery").getPath()).start();
        try
        {
            // Polls up to 100 times, 100 ms apart, until the service accepts a connection.
            for (int i = 0; i < 100; i++)
            {
                try (Socket s = new Socket("127.0.0.1", port))
                {
                    break;
                }
                catch (java.io.IOException e)
                {
                    Thread.sleep(100);
                }
            }
            String order = "UsePriorRelevancyWS=\"yes\"\nPriorRelevancyURL=\"http://127.0.0.1:" + port + "/\"\n";
            config("priororder.cfg", order);
            // With the service and no threshold the checked set is the same as the rule-based one.
            String page = get("/cases/priors.jsp?cStudy=1.1", "s1");
            assertTrue(page, page.contains("VALUE=\"ARCH 1.3\" CHECKED") && page.contains("VALUE=\"PEER 1.4\">"));
            // A RelevancyThreshold of 2 also checks PEER 1.4, which the service rates 2 by its
            // UID.
            config("priororder.cfg", order + "RelevancyThreshold=\"2\"\n");
            assertTrue(get("/cases/priors.jsp?cStudy=1.1", "s1").contains("VALUE=\"PEER 1.4\" CHECKED"));
        }
        finally
        {
            ws.destroy();
            // waitFor makes sure the process has ended before the pages below expect the service
            // to be unreachable.
            ws.waitFor();
        }
        // With the service down and no fallback allowed, the page shows the failure text.
        assertTrue(get("/cases/priors.jsp?cStudy=1.1", "s1").contains("Querying WS for prior relevancy failed and fallback is not allowed."));
        config("priorretrieve.cfg", "Rules=\"SameMod\"\nSameMod.Same=\"MODY\"\nSameMod.Limit=\"1\"\n");
        // With AllowPacsFallback the page falls back to the SameMod rule and checks the same
        // studies as before.
        config("priororder.cfg", "UsePriorRelevancyWS=\"yes\"\nPriorRelevancyURL=\"http://127.0.0.1:" + port + "/\"\nAllowPacsFallback=\"yes\"\n");
        String page = get("/cases/priors.jsp?cStudy=1.1", "s1");
        assertTrue(page.contains("VALUE=\"ARCH 1.3\" CHECKED") && page.contains("VALUE=\"PEER 1.4\">"));
    }

    @Test
    public void otherDeviceSchedulesUnAge() throws Exception
    {
        // The test server's own port, so device A named in dotcom.rec resolves back to this
        // server.
        int port = ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
        TestEnv.write("dotcom.rec", "SelfId=\"B\"\nDevices=\"A\"\nA.Address=\"localhost:" + port + "\"\n");
        // rmiScheduleUnAge runs on A and returns TRUE; the queued un-age of 1.1 names the caller B
        // with -d.
        assertEquals(Boolean.TRUE, RMISubstitute.invoke("A", PriorToolbox.class.getName(), "rmiScheduleUnAge", "1.1"));
        assertEquals(Arrays.asList("prior.UnAgeStudy -s \"1.1\" -d \"B\""), tasks());
    }
}
