/*
 * Makes DICOM media for study 1.2.3 through dicommedia.jsp and its status page, and calls
 * DicomMediaCreator.prepareStudyFiles directly to check which files are collected and how they are
 * named. Each test clears tables and ROOT, then adds session s1 for u1, the study row and a link
 * to the report-printing stub; object() adds each DICOM file with its Dcobject row. startAndWait
 * starts a session by form and polls its folder until cdimage.done appears, after which the tests
 * read the files written there.
 */
package mellevex.dicom;

import mellevex.TestEnv;
import mellevex.WebTest;
import mellevex.imsession.IMSession;
import mellevex.jsputil.AttachmentManager;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * DICOM media made on this device, through the pages and the creator's own steps. The DICOM
 * files are made with dcmtk's dump2dcm; the outside programs are the stand-ins of stubs/.
 */
public class DicomMediaTest extends WebTest
{
    static final String K = "1.2.3";

    @Before
    public void setUp() throws Exception
    {
        TestEnv.clear();
        TestEnv.update("insert into Sessions values ('s1', 'u1')");
        TestEnv.file("component/cases").mkdirs();
        // clear empties ROOT, so the link is made anew in each test; it points at the stub in the
        // working folder.
        Files.createSymbolicLink(TestEnv.file("component/cases/printrepTask.sh").toPath(),
                                 Path.of("stubs/component/cases/printrepTask.sh").toAbsolutePath());
        TestEnv.update("insert into Dcstudy (STYIUID, NUMOFOBJ, PID) values ('" + K + "', 3, 'P1')");
    }

    /** A DICOM file of the study in its repository folder and its row: name, series, SOP, doc type. */
    static void object(String study, String name, String series, String sop, String docType) throws Exception
    {
        TestEnv.write("dump.txt", "(0008,0018) UI [" + sop + "]\n(0010,0010) PN [Doe^John]\n");
        File f = TestEnv.file("repository/data/" + study + "/" + name);
        f.getParentFile().mkdirs();
        assertEquals(0, Helper.runCommand(new String[] {"dump2dcm", TestEnv.file("dump.txt").getPath(), f.getPath()}, null));
        // ISATTACH is yes exactly when a doc type is given, so A1 with doc type 2 is an
        // attachment.
        TestEnv.update("insert into Dcobject (STYIUID, FNAME, SERIUID, SOPIUID, DOCTYPE, ISATTACH) values ('" + study + "', '"
                       + name + "', '" + series + "', '" + sop + "', '" + docType + "', '" + (docType.length() > 0 ? "yes" : "no") + "')");
    }

    static String page(String path) throws Exception
    {
        return TestEnv.page(server, path, "s1", null);
    }

    /** Starts a session by the form and waits for its cdimage.done; the session folder. */
    static File startAndWait(String query) throws Exception
    {
        String answer = page("/cases/dicommedia.jsp?start=1&" + query);
        // The greedy pattern takes the id after the last session= in the answer, up to its closing
        // quote; the folder is mediasession_ plus that id.
        String id = answer.replaceAll("(?s).*session=([^\"]*)\".*", "$1");
        File dir = new File(DicomMediaSession.MEDIA_TEMP_DIR, "mediasession_" + id);
        // Polls up to 300 times 100 ms, about 30 s; the folder is returned even if the marker
        // never came.
        for (int i = 0; i < 300 && !new File(dir, "cdimage.done").exists(); i++) Thread.sleep(100);
        Thread.sleep(200);
        return dir;
    }

    static String read(File f) throws Exception
    {
        // ISO-8859-1 maps every byte to one char, so binary ISO and PDF content can be searched
        // for plain names.
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }

    @Test
    public void checkKeepsKnownStudiesAndStartsNothingWithoutThem() throws Exception
    {
        String form = page("/cases/dicommedia.jsp?study=" + K + "&study=9.9&series=9.8/s1");
        // The unknown study 9.9 is reported and dropped from the form, while the series entry is
        // passed through as given.
        assertTrue(form.contains("Study 9.9 does not exist"));
        assertTrue(form.contains("name=study value=\"" + K + "\""));
        assertFalse(form.contains("value=\"9.9\""));
        assertTrue(form.contains("name=series value=\"9.8/s1\""));

        // When no known study is left, start answers No studies and leaves the media temp folder
        // empty.
        assertTrue(page("/cases/dicommedia.jsp?study=9.9&start=1").contains("No studies"));
        assertFalse(DicomMediaSession.MEDIA_TEMP_DIR.exists() && DicomMediaSession.MEDIA_TEMP_DIR.list().length > 0);
    }

    @Test
    public void createsImageHereAndShowsItDone() throws Exception
    {
        object(K, "1.dcm", "s1", "o1", "");
        object(K, "Pb1", "s1", "o2", "");
        object(K, "SR1", "s2", "o3", "");
        // A study without an accession number still makes media.
        TestEnv.update("update Dcstudy set ACCNO = null");
        File dir = startAndWait("study=" + K);
        assertEquals("DONE\n", read(new File(dir, "cdimage.done")));
        assertTrue(read(new File(dir, "info.txt")).contains("Patient ID      : P1"));
        // Files are renamed by kind with a running number across the study: 1.dcm to O0000001, Pb1
        // to P0000002, SR1 to R0000003.
        assertEquals(Arrays.asList("O0000001", "P0000002", "R0000003"), Arrays.asList(new File(dir, "studies/" + K).list()).stream().sorted().toList());
        String iso = read(new File(dir, "cdimage.iso"));
        assertTrue(iso.contains("INFO.TXT") && iso.contains("R0000003"));
        IMProperties params = new IMProperties();
        params.recRead(new File(dir, "sessionparams").getPath());
        // These are the values a form naming only the study leads to: ISO extension, three
        // objects, AsIs compression and AUTO reports.
        assertEquals(K + "|iso|3|AsIs|AUTO", params.getProperty("Studies") + "|" + params.getProperty("Extension") + "|"
                     + params.getProperty("ObjectCount") + "|" + params.getProperty("Compression") + "|" + params.getProperty("IncludeReports"));
        // The status page takes the id without the 13-character mediasession_ prefix.
        assertTrue(page("/cases/dicommediastatus.jsp?session=" + dir.getName().substring(13)).contains("Completed: cdimage.iso"));

        // mediaType USB makes a zip instead of an ISO.
        assertTrue(new File(startAndWait("study=" + K + "&mediaType=USB"), "cdimage.zip").exists());
    }

    @Test
    public void missingRepositoryFolderFailsTheSession() throws Exception
    {
        File dir = startAndWait("study=" + K);
        // No object files were written, so collecting fails and cdimage.done carries the error.
        assertTrue(read(new File(dir, "collect.log")).contains("E: " + K + " not found"));
        assertEquals("ERROR: Collecting studies failed\n", read(new File(dir, "cdimage.done")));
        // Its own id, an unknown one and one that climbs out through .. all show as failed.
        for (String id : new String[] {dir.getName().substring(13), "unknown", "x/../../" + dir.getName()})
        {
            assertTrue(id, page("/cases/dicommediastatus.jsp?session=" + id).contains("failed"));
        }
    }

    @Test
    public void restrictedAttachmentsAreLeftOutWithoutGapInTheNames() throws Exception
    {
        byte[] doctypes = Files.readAllBytes(Path.of("conf/doctypes.rec"));
        try
        {
            // Doc type 2 gets no access for u2 and is hidden in the patient folder; the file is
            // restored in finally because the conf folder is shared by all tests.
            Files.write(Path.of("conf/doctypes.rec"), "2.NoAccess=\"u2\"\n2.Hidden=\"PATIENTFOLDER\"\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
            assertEquals(AttachmentManager.ACCESS.NO, AttachmentManager.getAccess("2", "u2", AttachmentManager.LOCATION.THUMBNAILPANEL));
            assertEquals(AttachmentManager.ACCESS.HIDDEN, AttachmentManager.getAccess("2", "u1", AttachmentManager.LOCATION.PATIENTFOLDER));
            assertEquals(AttachmentManager.ACCESS.YES, AttachmentManager.getAccess("2", "u1", AttachmentManager.LOCATION.THUMBNAILPANEL));
            object(K, "1.dcm", "s1", "o1", "");
            object(K, "A1", "s1", "o2", "2");
            object(K, "SR1", "s2", "o3", "");
            TreeMap<String, StudySubSet> studies = new TreeMap<String, StudySubSet>();
            studies.put(K, new StudySubSet(true));
            DicomMediaCreator creator = new DicomMediaCreator("u2", studies, "CD", "AsIs", false, DicomMediaSession.IncludeReports.AUTO);
            File target = TestEnv.file("target");
            target.mkdirs();
            // prepareStudyFiles is called without a started session, so the session folder and
            // collect.log are made by hand first.
            creator.m_sessionDir.mkdirs();
            creator.m_logger.openlog(new File(creator.m_sessionDir, "collect.log"));
            assertTrue(creator.prepareStudyFiles(K, studies.get(K), target));
            // A1 is left out for u2 and the running number closes the gap: SR1 becomes R0000002.
            assertEquals(Arrays.asList("O0000001", "R0000002"), Arrays.asList(target.list()).stream().sorted().toList());
        }
        finally
        {
            Files.write(Path.of("conf/doctypes.rec"), doctypes);
        }
    }

    @Test
    public void subsetWithPresentationStateGetsReportAndStudyOpenFile() throws Exception
    {
        object(K, "1.dcm", "s1", "o1", "");
        object(K, "Pb1", "s1", "o2", "");
        object(K, "PSg.1", "s2", "o4", "");
        object(K, "SR1", "s2", "o3", "");
        StudySubSet subSet = new StudySubSet(false);
        // The subset holds series s2, with PSg.1 and SR1, and object o1, 1.dcm, but not Pb1.
        subSet.getSeries().add("s2");
        subSet.getObjects().add("o1");
        TreeMap<String, StudySubSet> studies = new TreeMap<String, StudySubSet>();
        studies.put(K, subSet);
        IMSession session = new IMSession(null, null);
        session.regID = "u1";
        // The report stub's text names the session user, u1, as checked below.
        IMSession.setSession(session);
        DicomMediaCreator creator = new DicomMediaCreator("u1", studies, "CD", "AsIs", true, DicomMediaSession.IncludeReports.AUTO);
        File target = TestEnv.file("target");
        target.mkdirs();
        creator.m_sessionDir.mkdirs();
        creator.m_logger.openlog(new File(creator.m_sessionDir, "collect.log"));
        assertTrue(creator.prepareStudyFiles(K, subSet, target));
        // With the fifth argument true, B0000001 and _REPORT.PDF join the three numbered objects.
        assertEquals(Arrays.asList("B0000001", "O0000001", "O0000002", "R0000003", "_REPORT.PDF"), Arrays.asList(target.list()).stream().sorted().toList());
        assertTrue(new File(creator.m_sessionDir, "psconv/1/PSg.1").exists());
        assertTrue(read(new File(target, "_REPORT.PDF")).contains("Report of study " + K + " for u1"));
        String open = read(new File(target, "B0000001"));
        // The B file names the objects of the subset, PSg.1 and SR1, but not Pb1, which was left
        // out.
        assertTrue(open.contains("PSg.1") && open.contains("SR1") && !open.contains("Pb1"));
    }
}
