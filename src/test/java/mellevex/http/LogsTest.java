/*
 * Tests the logs pages and the calls between devices. logs.jsp lists Logs and LogsArchive
 * together, with sorting, column filters, period filters and calculated columns. collectedlogs.jsp
 * merges the logs of each device named in dotcom.rec by time, through CollectedLogsResult and one
 * CollectedLogsResultDevice per device. startB starts device B lazily and keeps it for later tests
 * until stopB, and updateB writes to B's database directly. CollectedLogsResult.ROWLIMIT is
 * static, so setUp resets it because one test changes it.
 */
package mellevex.http;

import mellevex.TestEnv;
import mellevex.WebTest;
import mellevex.dcprocessing.StudyRemover;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.CollectedLogsResult;
import mellevex.imtables.CollectedLogsResultDevice;
import mellevex.util.Helper;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The logs pages and the calls between devices: this JVM is device A, device B a second java
 * process with its own settings file, database and port.
 */
public class LogsTest extends WebTest
{
    private static Process deviceB;
    private static String dbB;
    /** The devices and addresses both configurations name. */
    private static String devices;

    @AfterClass
    public static void stopDeviceB() throws Exception
    {
        stopB();
    }

    @Before
    public void setUp() throws Exception
    {
        TestEnv.clear();
        TestEnv.update("insert into Sessions values ('s1', 'admin')");
        TestEnv.update("insert into Access values ('admin', 'SAE', null)");
        // The limit is static and lowered by the collected-logs test, so it is restored before
        // each test.
        CollectedLogsResult.ROWLIMIT = 200;
    }

    private static int port()
    {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Starts B (once) and names A and B in both devices' DOTCOM_CONF; A's SelfId as given. */
    private static void startB(String selfA) throws Exception
    {
        // B is started only once; later calls just rewrite A's settings and empty B's Logs and
        // Dcreport.
        if (deviceB == null)
        {
            int portB;
            try (ServerSocket s = new ServerSocket(0)) { portB = s.getLocalPort(); }
            dbB = IMEnvBase.getEnv("DB_URL").replaceAll(".*/", "") + "b";
            TestEnv.createDatabase(dbB);
            File rootB = Files.createTempDirectory("mellevexB").toFile();
            // Both devices have addresses, so each can call the other.
            devices = "Devices=\"A\nB\"\nA.Address=\"localhost:" + port() + "\"\nB.Address=\"localhost:" + portB + "\"\n";
            Files.write(new File(rootB, "dotcom.rec").toPath(), ("SelfId=\"B\"\n" + devices).getBytes());
            deviceB = TestEnv.startDevice(rootB, dbB, portB, "");
        }
        // Rewritten on each call, which undoes a test that renamed A to X.
        TestEnv.write("dotcom.rec", "SelfId=\"" + selfA + "\"\n" + devices);
        updateB("delete from Logs");
        updateB("delete from Dcreport");
    }

    private static void stopB() throws Exception
    {
        if (deviceB != null)
        {
            deviceB.destroy();
            deviceB.waitFor();
            deviceB = null;
        }
    }

    private static int updateB(String sql) throws Exception
    {
        // Connects straight to B's database on the local MariaDB with the test account.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + dbB, "mellevex", "mellevex");
             Statement st = c.createStatement())
        {
            return st.executeUpdate(sql);
        }
    }

    private static String get(String page) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port() + page).openConnection();
        c.setRequestProperty("Cookie", "sessionid=s1");
        // A status of 400 or above makes getInputStream throw, so these calls only suit pages
        // expected to succeed.
        try (InputStream in = c.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Of each row below the filter row, the cells of the given columns (counted from 0), '|' between. */
    private static List<String> rows(String html, int... columns)
    {
        List<String> rows = new ArrayList<>();
        for (String line : ListPagesTest.rows(html))
        {
            String[] cells = line.split("\\|");
            StringBuilder row = new StringBuilder();
            // Indexes into the '|'-split cells; an index past the row's cell count throws.
            for (int c : columns) row.append(row.length() > 0 ? "|" : "").append(cells[c]);
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * Column indexes of listed rows. SERVER and LOCAL hold the logging device and its own time,
     * which only the collected page fills.
     */
    private static final int DT = 1, PROG = 2, MESSAGE = 15, SERVER = 16, LOCAL = 17;

    @Test
    public void logsPageListsCurrentAndArchivedLogs() throws Exception
    {
        TestEnv.update("insert into Logs (LOGID, LOGTABLE, TaskDT, Prog, Message) values (3, 'Task', '20261217_100000', 'import', 'c3'),"
                       + " (4, 'Task', '20261217_100200', 'export', 'c4'), (5, 'Task', '20261218_090000', 'imp2', 'c5')");
        TestEnv.update("insert into LogsArchive (LOGID, LOGTABLE, TaskDT, Prog, Message) values (1, 'Task', '20261216_100000', 'import', 'a1'),"
                       + " (2, 'Task', '20261217_100100', 'cleanup', 'a2')");
        // Current and archived rows appear together, newest first by default.
        assertEquals(List.of("c5", "c4", "c3", "a2", "a1"), rows(get("/cases/logs.jsp"), MESSAGE));
        // The collected-only columns have no sort link here.
        assertFalse(get("/cases/logs.jsp").matches("(?s).*(LogServer|LocalTime).*"));
        // sort=a_TaskDT interleaves the two tables in ascending time.
        assertEquals(List.of("a1", "c3", "a2", "c4", "c5"), rows(get("/cases/logs.jsp?sort=a_TaskDT"), MESSAGE));
        assertEquals(List.of("c5|2026-12-18 09:00:00", "c3|2026-12-17 10:00:00", "a1|2026-12-16 10:00:00"),
                     rows(get("/cases/logs.jsp?qf_Prog=%5Eimp"), MESSAGE, DT));
        // The start carries a time (10:00:30), and a bare end date runs to that day's end. So c4
        // (10:02:00) and a2 (10:01:00) match, but c3 (10:00:00) does not.
        assertEquals(List.of("c4", "a2"), rows(get("/cases/logs.jsp?qf_0LED=(20261217_100030)(20261217)()"), MESSAGE));
        assertEquals(List.of("c5"), rows(get("/cases/logs.jsp?qf_0LED=(20261218)()()&qf_Prog=%5Eimp"), MESSAGE));

        String page = get("/cases/logs.jsp?qf_Prog=%22imp");
        assertTrue(page.contains("Program: Missing closing quote in filter"));
        assertEquals(0, rows(page, MESSAGE).size());
        // A bound with only a year is refused with a period error, and no rows are listed.
        page = get("/cases/logs.jsp?qf_0LED=(2026)()()");
        assertTrue(page.contains("<P class=error>Period"));
        assertEquals(0, rows(page, MESSAGE).size());
    }

    @Test
    public void logsPageShowsSortsAndFiltersACalculatedColumn() throws Exception
    {
        // tableFields.rec picks OSIZ and xa1 as the page's columns, so they are columns 0 and 1.
        TestEnv.write("tableFields.rec", "/cases/logs.jsp=\"OSIZ\nxa1\"\n");
        TestEnv.write("calculated_fields/schLog/xa1.exp", "OSIZ * 2");
        TestEnv.update("insert into Logs (LOGID, LOGTABLE, OSIZ) values (2, 'Task', '2048')");
        TestEnv.update("insert into LogsArchive (LOGID, LOGTABLE, OSIZ) values (1, 'Task', '512')");
        assertTrue(get("/cases/logs.jsp").contains(">xa1</A></TH>"));
        // The calculated value, twice OSIZ, is computed for both the current and the archived row.
        assertEquals(List.of("2048|4096", "512|1024"), rows(get("/cases/logs.jsp"), 0, 1));
        // Sorting by the calculated column puts 1024 before 4096.
        assertEquals(List.of("512|1024", "2048|4096"), rows(get("/cases/logs.jsp?sort=a_xa1"), 0, 1));
        assertEquals(List.of("2048|4096"), rows(get("/cases/logs.jsp?qf_xa1=4096"), 0, 1));
    }

    @Test
    public void periodBoundsAreCompletedAndShifted()
    {
        // A bare start gets 000000 and a bare end 235959, then both move 3600 seconds.
        // 20261217_000000 becomes 010000, and 20261218_235959 becomes 20261219_005959.
        assertEquals("(20261217_010000)(20261219_005959)()", Helper.shiftLogDTFilter("(20261217)(20261218)()", 3600));
        // One second past 20261231_235959 rolls into the next year. An empty bound stays empty,
        // and a missing third part is added as empty.
        assertEquals("()(20270101_000000)(x)", Helper.shiftLogDTFilter("()(20261231_235959)(x)", 1));
        assertEquals("()()()", Helper.shiftLogDTFilter("()()", 0));
        try
        {
            // A year-only bound throws IllegalArgumentException.
            Helper.shiftLogDTFilter("(2026)()()", 0);
            fail();
        }
        catch (IllegalArgumentException e)
        {
        }
    }

    @Test
    public void callsBetweenDevicesRunRmiMethodsOfNamedCallers() throws Exception
    {
        startB("A");
        updateB("insert into Dcreport (SRCSTUDY, FNAME) values ('1.2.3', 'r1'), ('1.2.4', 'r2')");
        TestEnv.update("insert into Dcreport (SRCSTUDY, FNAME) values ('1.2.3', 'r1')");
        // B deletes only its own 1.2.3 report, while A's row of the same study stays.
        assertEquals(Boolean.TRUE, RMISubstitute.invoke("B", StudyRemover.class.getName(), "rmiDeleteReports", "1.2.3", "wrong patient", "admin"));
        assertEquals(List.of("1.2.3|r1"), TestEnv.rows("select SRCSTUDY, FNAME from Dcreport"));
        assertEquals(Boolean.TRUE, RMISubstitute.invoke("B", StudyRemover.class.getName(), "rmiDeleteReports", "1.2.4", "x", "admin"));

        updateB("insert into Dcreport (SRCSTUDY, FNAME) values ('1.2.5', 'r3')");
        // Refused calls run nothing: B's report of 1.2.5 stays.
        assertRefused("Not an RMI method", "B", "deleteReports");
        // A now calls itself X and lists only B, so B does not know the caller.
        TestEnv.write("dotcom.rec", "SelfId=\"X\"\nDevices=\"B\"\n" + devices.replaceAll("(?s)Devices=\"A\nB\"\n", ""));
        assertRefused("unknown device X", "B", "rmiDeleteReports");
        // Deleting exactly one row shows the refused calls left 1.2.5's report in place.
        assertEquals(1, updateB("delete from Dcreport where SRCSTUDY='1.2.5'"));
        startB("A");
        // With B's table renamed, the call fails on B, and that error reaches the caller; the
        // finally block renames the table back.
        updateB("rename table Dcreport to DcreportOld");
        try
        {
            assertRefused("doesn't exist", "B", "rmiDeleteReports");
        }
        finally
        {
            updateB("rename table DcreportOld to Dcreport");
        }
        // C is not among the configured devices.
        assertRefused("Unknown device", "C", "rmiDeleteReports");
    }

    private static void assertRefused(String message, String device, String method) throws Exception
    {
        try
        {
            RMISubstitute.invoke(device, StudyRemover.class.getName(), method, "1.2.5", "x", "admin");
            fail();
        }
        catch (IMException e)
        {
            // Passing the message as the assertion text shows the actual error on failure.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void collectedLogsMergeAllDevicesByTime() throws Exception
    {
        startB("A");
        TestEnv.update("insert into Logs (LOGTABLE, TaskDT, Prog, Message) values ('Task', '20261217_100000', 'import', 'A1'),"
                       + " ('Task', '20261217_100020', 'export', 'A2'), ('TIME', '20261217_100040', null, 'T')");
        updateB("insert into Logs (LOGTABLE, TaskDT, Prog, Message) values ('Task', '20261217_100010', 'import', 'B1'),"
                + " ('Task', '20261217_100030', 'import', 'B2')");
        // MESSAGE, SERVER and LOCAL come first, with the corrected time DT last.
        List<String> rows = rows(get("/cases/collectedlogs.jsp"), MESSAGE, SERVER, LOCAL, DT);
        assertEquals(5, rows.size());
        String[] expected = {"A1|A|2026-12-17 10:00:00", "B1|B|2026-12-17 10:00:10", "A2|A|2026-12-17 10:00:20",
                             "B2|B|2026-12-17 10:00:30", "T|A|2026-12-17 10:00:40"};
        for (int i = 0; i < 5; i++)
        {
            // DT may differ by a second from the device's own time, because B's clock offset is
            // measured. Both processes share a machine, so the offset stays within one second.
            assertTrue(rows.get(i), rows.get(i).startsWith(expected[i] + "|2026-12-17 10:00:"));
            // Compares the seconds of DT with the seconds of the expected local time.
            int shift = Integer.parseInt(rows.get(i).substring(rows.get(i).length() - 2)) - Integer.parseInt(expected[i].substring(expected[i].length() - 2));
            assertTrue(rows.get(i), Math.abs(shift) <= 1);
        }
        String page = get("/cases/collectedlogs.jsp?qf_Prog=%5Eimp");
        // A's TIME row is listed under the ^imp filter despite its null program.
        assertEquals(List.of("A1", "B1", "B2", "T"), rows(page, MESSAGE));
        assertFalse(page.contains("Not all logs"));

        // The shipped log.conf of A (CASES_HOME/cfg); B is asked for at most A's limit.
        TestEnv.write("component/cases/cfg/log.conf", "collectlimit=\"1\"\n");
        CollectedLogsResult.refreshRowLimit();
        page = get("/cases/collectedlogs.jsp");
        // Only A1 and B1 are listed, and the page shows a "Not all logs" notice.
        assertEquals(List.of("A1", "B1"), rows(page, MESSAGE));
        assertTrue(page.contains("Not all logs"));
        // A non-numeric limit leaves ROWLIMIT as it was set just before, 200.
        TestEnv.write("component/cases/cfg/log.conf", "collectlimit=\"x\"\n");
        CollectedLogsResult.ROWLIMIT = 200;
        CollectedLogsResult.refreshRowLimit();
        assertEquals(200, CollectedLogsResult.ROWLIMIT);

        // With B stopped, A's rows are still listed with an error notice.
        stopB();
        page = get("/cases/collectedlogs.jsp");
        assertEquals(List.of("A1", "A2", "T"), rows(page, MESSAGE));
        assertTrue(page.contains("<P class=error>Not all logs"));
    }

    @Test
    public void otherDevicesTimesAreCorrectedByTheirClock() throws Exception
    {
        TestEnv.write("dotcom.rec", "SelfId=\"A\"\n");
        String[] fields = {"TaskDT", "Message", "LogServer", "LocalTime"};
        CollectedLogsResultDevice a = new CollectedLogsResultDevice("A", fields), b = new CollectedLogsResultDevice("B", fields);
        // m_startTime is each device's clock when the request starts. B's clock is an hour behind
        // A's, so B's times shift by +1h: 08:30:00 becomes 09:30:00, and 09:00:01 becomes
        // 10:00:01.
        a.m_startTime = "20261217_120000";
        // Each result line holds the four fields separated by tabs, with LogServer and LocalTime
        // left empty.
        a.m_result = "20261217_100000\tA1\t\t\n";
        b.m_startTime = "20261217_110000";
        b.m_result = "20261217_083000\tB1\t\t\n20261217_090001\tB2\t\t\n";
        CollectedLogsResult.m_results.add(a);
        CollectedLogsResult.m_results.add(b);
        try
        {
            a.goAfterRealStart(false);
            b.goAfterRealStart(true);
            a.calcCorrigTime();
            b.calcCorrigTime();
        }
        finally
        {
            CollectedLogsResult.m_results.clear();
        }
        assertEquals("20261217_093000", b.getActualTime());
        // A line gives the corrected time, the device name, and the device's own time as
        // LocalTime.
        assertEquals("20261217_093000\tB1\tB\t20261217_083000\n", b.getNextLine());
        // A's time is unchanged.
        assertEquals("20261217_100000\tA1\tA\t20261217_100000\n", a.getNextLine());
        // B's second line is now pending; after it is read, getActualTime returns null.
        assertEquals("20261217_100001", b.getActualTime());
        b.getNextLine();
        assertEquals(null, b.getActualTime());

        // A request waits while another one merges the shared devices, and lists none of them.
        TestEnv.update("insert into Logs (LOGTABLE, TaskDT, Message) values ('Task', '20261217_100000', 'A1')");
        CollectedLogsResultDevice c = new CollectedLogsResultDevice("C", fields);
        c.m_startTime = "20261217_110000";
        c.m_result = "20261217_083000\tC-other\t\t\n";
        String[] page = new String[1];
        Thread request = new Thread(() -> { try { page[0] = get("/cases/collectedlogs.jsp"); } catch (Exception e) { page[0] = e.toString(); } });
        // Holding the lock on m_results while C is in the list makes the started request wait. The
        // sleep gives it time to reach the lock, and C is removed before the lock is released.
        synchronized (CollectedLogsResult.m_results)
        {
            CollectedLogsResult.m_results.add(c);
            request.start();
            Thread.sleep(1500);
            CollectedLogsResult.m_results.remove(c);
        }
        request.join();
        assertTrue(page[0], page[0].contains("A1") && !page[0].contains("C-other"));
    }
}
