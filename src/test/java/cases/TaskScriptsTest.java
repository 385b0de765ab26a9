/*
 * Runs the task scripts through IMScript.run against the test database and a temporary ROOT, then
 * checks files, table rows, reference counter referrers and the commands queued in the Task table.
 * The study helper builds the fixture most tests share: three object files counted by OBJECTFILE
 * and STUDYDIR counters, and one STUDYDB counter for the study.
 */
package cases;

import mellevex.TestEnv;
import mellevex.taskd.IMScript;
import mellevex.util.ReferenceCounter;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static mellevex.TestEnv.file;
import static mellevex.TestEnv.rows;
import static mellevex.TestEnv.update;
import static mellevex.TestEnv.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The four task scripts, each run through the task runner.
 */
public class TaskScriptsTest
{
    @Before
    public void setUp() throws Exception
    {
        // The first call makes the temporary ROOT and the database; later calls only empty the
        // tables and ROOT folders, so each test starts from nothing.
        TestEnv.init();
    }

    private static int run(String... args) throws Exception
    {
        // The runner's exit code: these tests expect 0 on success and -1 or -3 for calls with
        // missing or mismatched arguments.
        return IMScript.run(args);
    }

    private static List<String> tasks() throws Exception
    {
        // Queued commands in id order, so a test checks both which tasks were added and their
        // order.
        return rows("select 1COM from Task order by 1TID");
    }

    /** A study with object files a, b, c: files, rows and the referrers of DESIGN.md. */
    private static void study(String s) throws Exception
    {
        // NUMOFOBJ matches the three files added below; releasing one file must bring it to 2.
        update("insert into Dcstudy (STYIUID, NUMOFOBJ) values ('" + s + "', 3)");
        for (String f : new String[] {"a", "b", "c"})
        {
            write("repository/data/" + s + "/" + f, "dicom");
            update("insert into Dcobject (STYIUID, FNAME) values ('" + s + "', '" + f + "')");
            // Each file gets one OBJECTFILE referrer and is itself a referrer of the study's
            // STUDYDIR counter; the single archive referrer of STUDYDB is what the last test
            // removes.
            ReferenceCounter.addReference("OBJECTFILE", s + "/" + f, "database");
            ReferenceCounter.addReference("STUDYDIR", s, f);
        }
        ReferenceCounter.addReference("STUDYDB", s, "archive");
    }

    @Test
    public void deleteReportRemovesTheStudysReportsOnly() throws Exception
    {
        update("insert into Dcreport (SRCSTUDY, FNAME) values ('1.1', 'r1'), ('1.1', 'r2'), ('2.2', 'r3')");
        // Without -r and -u the script stops with -1 and leaves all three rows in place.
        assertEquals(-1, run("cases.DeleteReport", "-s", "1.1"));
        assertEquals(3, rows("select SRCSTUDY, FNAME from Dcreport").size());
        assertEquals(0, run("cases.DeleteReport", "-s", "1.1", "-r", "wrong patient", "-u", "bob"));
        assertEquals(Arrays.asList("2.2|r3"), rows("select SRCSTUDY, FNAME from Dcreport"));
    }

    @Test
    public void objectFileReleasedDeletesTheFileAndItsEntry() throws Exception
    {
        study("1.1");
        // An -i with only the study id and no file part is refused with -1.
        assertEquals(-1, run("cases.OnObjectFileReleased", "-t", "OBJECTFILE", "-e", "RELEASED", "-i", "1.1"));
        // Still referred to: the -x check cancels.
        assertEquals(0, run("cases.OnObjectFileReleased", "-t", "OBJECTFILE", "-e", "RELEASED", "-i", "1.1/a", "-x"));
        assertTrue(file("repository/data/1.1/a").exists());

        assertEquals(0, run("cases.OnObjectFileReleased", "-t", "OBJECTFILE", "-e", "RELEASED", "-i", "1.1/a"));
        assertFalse(file("repository/data/1.1/a").exists());
        assertEquals(Arrays.asList("b", "c"), rows("select FNAME from Dcobject order by FNAME"));
        assertEquals(Arrays.asList("2"), rows("select NUMOFOBJ from Dcstudy"));
        ReferenceCounter dir = new ReferenceCounter("STUDYDIR", "1.1");
        dir.load();
        // The released file a is also dropped from the referrers of the study's STUDYDIR counter,
        // leaving b and c.
        assertEquals(Arrays.asList("b", "c"), java.util.Collections.list(dir.referrers()));
        // Releasing one file queues one SyncStudy task for its study, with -f.
        assertEquals(Arrays.asList("cases.SyncStudy -s \"1.1\" -f"), tasks());
    }

    @Test
    public void orderIsNotSynchronized() throws Exception
    {
        study("1.1");
        update("update Dcstudy set ISORDER='yes'");
        // Same release as in the test above, but a study flagged as an order gets no SyncStudy
        // task.
        assertEquals(0, run("cases.OnObjectFileReleased", "-t", "OBJECTFILE", "-e", "RELEASED", "-i", "1.1/a"));
        assertEquals(0, tasks().size());
    }

    @Test
    public void studydirReleasedRemovesFoldersAndRows() throws Exception
    {
        study("1.1");
        write("repository/cache/1.1/x", "");
        write("repository/cache/1.1.ima", "");
        write("repository/processed/1.1/x", "");
        write("studydata/1.1/x", "");
        write("lock/r_1.1", "");
        update("insert into Dcreport (SRCSTUDY, FNAME) values ('1.1', 'r1'), ('2.2', 'r2')");
        // This device (child) has a parent that only holds a database, and the study's top
        // device is that parent.
        write("dotcom.rec", "SelfId=\"child\"\nDevices=\"top\"\nchild.Parent=\"top\"\ntop.DbOnly=\"yes\"\n");
        write("storestate/1.1.rec", "OwnerDevice=\"top\"\n");

        // The STUDYDIR script refuses a STUDYDB counter type with -3.
        assertEquals(-3, run("cases.OnStudydirReleased", "-t", "STUDYDB", "-e", "RELEASED", "-i", "1.1"));
        assertEquals(0, run("cases.OnStudydirReleased", "-t", "STUDYDIR", "-e", "RELEASED", "-i", "1.1"));
        for (String f : new String[] {"repository/data/1.1", "repository/cache/1.1", "repository/cache/1.1.ima",
                                      "repository/processed/1.1", "studydata/1.1", "lock/r_1.1"})
        {
            assertFalse(f, file(f).exists());
        }
        // The study row and its three object rows are gone, and only the other study's report
        // survives.
        assertEquals(0, rows("select STYIUID from Dcstudy union all select STYIUID from Dcobject").size());
        assertEquals(Arrays.asList("2.2|r2"), rows("select SRCSTUDY, FNAME from Dcreport"));
        // The -H value top comes from OwnerDevice in storestate/1.1.rec; SetStudyPrp is queued
        // before SyncStudy.
        assertEquals(Arrays.asList("cases.SetStudyPrp -s \"1.1\" -o removereference -H top",
                                   "cases.SyncStudy -s \"1.1\" -f"), tasks());
    }

    @Test
    public void studyDbReleasedReleasesTheDatabaseReferrers() throws Exception
    {
        study("1.1");
        // A second referrer on b, so b's counter is not released along with the database
        // referrers.
        ReferenceCounter.addReference("OBJECTFILE", "1.1/b", "viewer");
        assertEquals(-3, run("cases.OnStudyDbReleased", "-t", "STUDYDB", "-e", "RELEASED"));
        // The runner then runs the release tasks of the a and c counters. Each closes its statements.
        assertEquals(0, (int) TestEnv.closingStatements(() -> run("cases.OnStudyDbReleased", "-t", "STUDYDB", "-e", "RELEASED", "-i", "1.1")));
        // Only b, which kept its viewer referrer, still has its row; its database referrer is
        // gone.
        assertEquals(Arrays.asList("b"), rows("select FNAME from Dcobject"));
        ReferenceCounter b = new ReferenceCounter("OBJECTFILE", "1.1/b");
        b.load();
        assertEquals(Arrays.asList("viewer"), java.util.Collections.list(b.referrers()));
    }

    @Test
    public void releasingTheLastStudyDbReferrerRemovesTheWholeStudy() throws Exception
    {
        study("1.1");
        study("2.2");
        assertTrue(ReferenceCounter.removeReference("STUDYDB", "1.1", "archive"));
        // With no arguments the runner handles the release left by removing the last STUDYDB
        // referrer, and returns 0.
        assertEquals(0, run());
        assertFalse(file("repository/data/1.1").exists());
        assertTrue(file("repository/data/2.2/a").exists());
        assertEquals(Arrays.asList("2.2"), rows("select STYIUID from Dcstudy"));
        assertEquals(Arrays.asList("2.2", "2.2", "2.2"), rows("select STYIUID from Dcobject"));
        // Three identical SyncStudy tasks are queued for 1.1 and none for 2.2.
        assertEquals(Arrays.asList("cases.SyncStudy -s \"1.1\" -f", "cases.SyncStudy -s \"1.1\" -f",
                                   "cases.SyncStudy -s \"1.1\" -f"), tasks());
    }
}
