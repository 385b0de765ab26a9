/*
 * Checks what the task scripts rely on: GetOpt parsing and its error codes, IMScript.run refusing
 * bad options, ReferenceCounter queuing a release task only when its last referrer goes,
 * IMScript.runQueuedTasks keeping a failed task with a retry count, and the IMProperties save and
 * load format. Database tests call TestEnv.init and read the Dcreport and Task tables through
 * TestEnv.rows.
 */
package mellevex.util;

import mellevex.TestEnv;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the task scripts rest on: option parsing, reference counters, the runner's queue
 * and IMPB files.
 */
public class RulesTest
{
    /**
     * Lists each option in turn, with =argument when it has one, then appends getError; in the
     * spec a colon after a letter means that option takes an argument.
     */
    private static String options(String spec, String... argv)
    {
        GetOpt go = new GetOpt(argv, spec);
        StringBuilder sb = new StringBuilder();
        for (String o; (o = go.getNextOption()) != null; )
        {
            sb.append(o).append(go.getArgument() == null ? "" : "=" + go.getArgument()).append(' ');
        }
        return sb.toString() + go.getError();
    }

    @Test
    public void getOptParsesAndReportsErrors() throws Exception
    {
        // -xrwhy clusters x with r, whose argument is the rest of the word; the non-option rest
        // ends parsing, so the last -s is never read.
        assertEquals("s=1.2 x r=why 0", options("s:xr:", "-s", "1.2", "-xrwhy", "rest", "-s", "no"));
        // An unknown option comes back as ? and parsing goes on, leaving error 1; a missing
        // argument gives ? and error 2; -- ends the options.
        assertEquals("? s=1 1", options("s:", "-q", "-s", "1"));
        assertEquals("? 2", options("s:", "-s"));
        assertEquals("0", options("s:", "--", "-s", "1"));
        // A parse error fails a task script: an unknown option and a missing argument.
        TestEnv.init();
        TestEnv.update("insert into Dcreport (SRCSTUDY, FNAME) values ('1', 'r')");
        assertEquals(-1, IMScript.run(new String[] {"cases.DeleteReport", "-s", "1", "-r", "x", "-q"}));
        assertEquals(-1, IMScript.run(new String[] {"cases.DeleteReport -s 1 -r"}));
        // Neither failed run deleted the report, which stays as the only row.
        assertEquals(1, TestEnv.rows("select * from Dcreport").size());
    }

    @Test
    public void onlyTheLastReferrerReleasesTheObject() throws Exception
    {
        TestEnv.init();
        ReferenceCounter.addReference("STUDYDIR", "1.1", "a");
        ReferenceCounter.addReference("STUDYDIR", "1.1", "b");
        // Removing a twice returns true both times and releases nothing while b still refers.
        assertTrue(ReferenceCounter.removeReference("STUDYDIR", "1.1", "a"));
        assertTrue(ReferenceCounter.removeReference("STUDYDIR", "1.1", "a"));
        assertEquals(0, TestEnv.rows("select * from Task").size());
        // The last removal queues a single STUDYDIR_RELEASED task whose command names the type,
        // event and id, and afterwards the counter no longer loads.
        assertTrue(ReferenceCounter.removeReference("STUDYDIR", "1.1", "b"));
        assertEquals(Arrays.asList("STUDYDIR_RELEASED|cases.OnStudydirReleased -t STUDYDIR -e RELEASED -i \"1.1\" -x|1.1"),
                     TestEnv.rows("select 1TYP, 1COM, 1PST from Task"));
        assertTrue(!new ReferenceCounter("STUDYDIR", "1.1").load());
    }

    /** A task that fails until it has been retried once. */
    public static class FlakyTask extends IMScript
    {
        protected boolean parseArguments(String[] argv, Properties props)
        {
            return true;
        }

        protected int runCommand(Properties props, int nRetries, IMScriptContext context)
        {
            // Fails on the first run and succeeds on any retry.
            return nRetries == 0 ? 1 : 0;
        }
    }

    @Test
    public void runnerKeepsAFailedTaskQueued() throws Exception
    {
        TestEnv.init();
        new IMScriptContext(null, null).createChildTask("T", FlakyTask.class.getName(), "class");
        // The failed first run leaves the task queued with 1RET at 1; the second run succeeds and
        // the row is gone.
        IMScript.runQueuedTasks();
        assertEquals(Arrays.asList("1"), TestEnv.rows("select 1RET from Task"));
        IMScript.runQueuedTasks();
        assertEquals(0, TestEnv.rows("select 1RET from Task").size());
    }

    @Test
    public void impbFilesRoundTrip() throws Exception
    {
        IMProperties p = new IMProperties();
        p.setProperty("plain", "a value");
        p.setProperty("quotes", "say \"hi\"\nand 'bye'");
        // The list holds several values, one of them non-ASCII, and must come back in order.
        p.setValues("list", new String[] {"x", "ü"});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.recSave(out);
        IMProperties q = new IMProperties();
        q.recLoad(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(p, q);
        assertEquals(Arrays.asList("x", "ü"), Arrays.asList(q.getValues("list")));

        // Any character after '=' encloses the value; '#' starts a comment.
        q.clear();
        // The # line is skipped, k's value runs between the two | and keeps its quotes, and j
        // loses its indent, its quotes and the text after the closing quote.
        q.recLoad(new ByteArrayInputStream("# c\nk=|v=\"1\"|\n  j='2' rest\n".getBytes()));
        assertEquals("v=\"1\"", q.getProperty("k"));
        assertEquals("2", q.getProperty("j"));
        // An absent key gives null from getValues.
        assertNull(q.getValues("none"));
    }
}
