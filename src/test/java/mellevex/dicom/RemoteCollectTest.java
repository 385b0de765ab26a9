/*
 * Runs media creation across two devices. This JVM is database-only device A, and startDevices
 * launches device B as a second process with its own database, temp root and port; both share
 * DicomMediaSession.MEDIA_TEMP_DIR. Both devices read the same Devices list held in devices, and
 * setUp rewrites A's dotcom.rec before each test so that only SelfId differs. The first test moves
 * a study into B's repository and marks B as its owner, then checks that A's session has B collect
 * while A builds the image. The second checks that the session fails when no owner is known.
 */
package mellevex.dicom;

import mellevex.TestEnv;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Media of a database-only device A (this JVM) whose study B, a second java process with its own
 * repository and database, owns and collects into the shared MEDIA_TEMP_DIR.
 */
public class RemoteCollectTest
{
    private static Process deviceB;
    private static File rootB;
    private static String devices;

    @BeforeClass
    public static void startDevices() throws Exception
    {
        DicomMediaTest.startServer();
        int portB;
        // Port 0 lets the operating system pick a free port, and the socket is closed again before
        // B binds it.
        try (ServerSocket s = new ServerSocket(0)) { portB = s.getLocalPort(); }
        // B's database name is the part of A's DB_URL after its last slash, with "b" appended.
        String dbB = IMEnvBase.getEnv("DB_URL").replaceAll(".*/", "") + "b";
        TestEnv.createDatabase(dbB);
        rootB = Files.createTempDirectory("mellevexB").toFile();
        devices = "Devices=\"A\nB\"\nA.DbOnly=\"yes\"\nB.Address=\"localhost:" + portB + "\"\n";
        Files.write(new File(rootB, "dotcom.rec").toPath(), ("SelfId=\"B\"\n" + devices).getBytes());
        // B gets the same MEDIA_TEMP_DIR path as A, so what B collects lands where A's session
        // reads it.
        deviceB = TestEnv.startDevice(rootB, dbB, portB, "MEDIA_TEMP_DIR=" + DicomMediaSession.MEDIA_TEMP_DIR.getAbsolutePath());
    }

    @AfterClass
    public static void stopDevices() throws Exception
    {
        deviceB.destroy();
        deviceB.waitFor();
        DicomMediaTest.stopServer();
    }

    @Before
    public void setUp() throws Exception
    {
        // Reuses the single-device setup, then overwrites its settings so that A knows B.
        new DicomMediaTest().setUp();
        TestEnv.write("dotcom.rec", "SelfId=\"A\"\n" + devices);
    }

    @Test
    public void ownerDeviceCollectsAndThisDeviceMakesTheImage() throws Exception
    {
        DicomMediaTest.object(DicomMediaTest.K, "1.dcm", "s1", "o1", "");
        // Moving the study's files into B's repository leaves A with only its database rows, which
        // matches A.DbOnly.
        File studyB = new File(rootB, "repository/data/" + DicomMediaTest.K);
        studyB.getParentFile().mkdirs();
        assertTrue(TestEnv.file("repository/data/" + DicomMediaTest.K).renameTo(studyB));
        TestEnv.write("storestate/" + DicomMediaTest.K + ".rec", "OwnerDevice=\"B\"\n");

        File dir = DicomMediaTest.startAndWait("study=" + DicomMediaTest.K);
        assertEquals("DONE\n", DicomMediaTest.read(new File(dir, "cdimage.done")));
        assertTrue(new File(dir, "studies/" + DicomMediaTest.K + "/O0000001").exists());
        assertTrue(DicomMediaTest.read(new File(dir, "collectInfo")).contains("hubs=\"B\""));
        assertTrue(DicomMediaTest.read(new File(dir, "cdimage.iso")).contains("O0000001"));

        TreeMap<String, StudySubSet> studies = new TreeMap<String, StudySubSet>();
        studies.put(DicomMediaTest.K, new StudySubSet(true));
        // rmiCollectStudies run on B with a target name that climbs two levels up returns FALSE
        // and creates no "y" next to MEDIA_TEMP_DIR.
        assertEquals(Boolean.FALSE, RMISubstitute.invoke("B", DicomMediaCreator.class.getName(), "rmiCollectStudies",
                                                         "x/../../y", studies, new IMProperties(), null));
        assertFalse(new File(DicomMediaSession.MEDIA_TEMP_DIR.getParentFile(), "y").exists());
    }

    @Test
    public void studyOfNoKnownOwnerFailsTheSession() throws Exception
    {
        // No storestate record names an owner here, so no device returns a result for the study.
        File dir = DicomMediaTest.startAndWait("study=" + DicomMediaTest.K);
        assertTrue(DicomMediaTest.read(new File(dir, "collect.log")).contains("failed - no result received"));
        assertEquals("ERROR: Collecting studies failed\n", DicomMediaTest.read(new File(dir, "cdimage.done")));
    }
}
