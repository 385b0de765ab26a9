/*
 * Checks how Report objects order in a TreeSet and how their dates are made canonical. It also
 * checks the values DeleteReportsFM shows for a type or status, and which reports
 * DeleteReportsResult marks final against Dcreport rows. part builds each report's Properties from
 * alternating key and value strings. setUp only initializes the environment, so the final-report
 * test inserts its own Dcreport rows.
 */
package mellevex.imtables.reportdelete;

import mellevex.TestEnv;
import mellevex.types.date.IMTypeDA_TM;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;

/**
 * The reports of the delete-reports page: their order, dates, shown values and which is final.
 */
public class ReportsToDeleteTest
{
    @Before
    public void setUp() throws Exception
    {
        TestEnv.init();
    }

    private static Properties part(String... keysAndValues)
    {
        Properties p = new Properties();
        // Arguments must come in key/value pairs; with an odd count keysAndValues[i + 1] runs past
        // the end.
        for (int i = 0; i < keysAndValues.length; i += 2) p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        return p;
    }

    @Test
    public void reportsSortUndatedFirstThenByDateTypeAndIndexWithCanonicalDates()
    {
        TreeSet<Report> reports = new TreeSet<Report>();
        // Times shorter than six digits are padded: rectime 1015 becomes 101500 and 09 becomes
        // 090000. The fraction .25 of report 1 is dropped, and report 3 has no date at all.
        reports.add(new Report("1.2.3", 0, ReportType.EXTERNAL, part("recdate", "20240105", "rectime", "1015")));
        // typeid AMENDMENT turns this REPORT into type ADDENDUM in the expected order.
        reports.add(new Report("1.2.3", 1, ReportType.REPORT, part("recdate", "20240105", "rectime", "101500.25", "typeid", "AMENDMENT")));
        reports.add(new Report("1.2.3", 2, ReportType.REPORT, part("recdate", "20240105", "rectime", "101500")));
        reports.add(new Report("1.2.3", 3, ReportType.REPORT, part()));
        reports.add(new Report("1.2.3", 4, ReportType.EXTERNAL, part("recdate", "20240105", "rectime", "101500")));
        reports.add(new Report("1.2.3", 5, ReportType.REPORT, part("recdate", "20240104", "rectime", "09")));
        List<String> order = new ArrayList<String>();
        for (Report r : reports) order.add(r.index + " " + r.type + " " + r.reportDate);
        // The undated report comes first, then reports by date. On the same date REPORT precedes
        // ADDENDUM, which precedes EXTERNAL, and the two EXTERNAL reports keep index order, 0
        // before 4.
        assertEquals(List.of("3 REPORT null", "5 REPORT 20240104_090000", "2 REPORT 20240105_101500", "1 ADDENDUM 20240105_101500",
                             "0 EXTERNAL 20240105_101500", "4 EXTERNAL 20240105_101500"), order);
        // A bare date gets time 000000, and text that is not a date comes back as given.
        assertEquals("20240104_000000", new IMTypeDA_TM().canonize("20240104"));
        assertEquals("no date", new IMTypeDA_TM().canonize("no date"));
    }

    @Test
    public void displayFallsBackToTheKeyOfATypeAndABlankStatus()
    {
        DeleteReportsFM fm = DeleteReportsResult.FM;
        // A known type key shows its text and an unknown key shows itself; an empty status or a
        // null value shows &nbsp;.
        assertEquals("Addendum", fm.display(new String[] {"GENERIC_ADDENDUM"}, "ITYP", null, new Properties(), null));
        assertEquals("NO_SUCH_TYPE", fm.display(new String[] {"NO_SUCH_TYPE"}, "ITYP", null, new Properties(), null));
        assertEquals("&nbsp;", fm.display(new String[] {""}, "ISTI", null, new Properties(), null));
        assertEquals("&nbsp;", fm.display((String[]) null, "IKEY", null, new Properties(), null));
    }

    @Test
    public void onlyAnApprovedPlainReportIsFinal() throws Exception
    {
        // Reports are matched by sriuid against SOPIUID: 9.1 and 9.2 are APPROVED, while 9.3 is a
        // DRAFT.
        TestEnv.update("insert into Dcreport (SRCSTUDY, FNAME, SOPIUID, STATUS) values ('1.2.3', 'a', '9.1', 'APPROVED'),"
                       + " ('1.2.3', 'b', '9.2', 'APPROVED'), ('1.2.3', 'c', '9.3', 'DRAFT')");
        DeleteReportsResult result = new DeleteReportsResult("1.2.3");
        result.reports.add(new Report("1.2.3", 0, ReportType.REPORT, part("sriuid", "9.1")));
        result.reports.add(new Report("1.2.3", 1, ReportType.REPORT, part("sriuid", "9.2", "typeid", "AMENDMENT")));
        result.reports.add(new Report("1.2.3", 2, ReportType.REPORT, part("sriuid", "9.3")));
        result.reports.add(new Report("1.2.3", 3, ReportType.EXTERNAL, part("author", "u2")));
        // reset comes before the next loop. Only 9.1, approved and with no amendment type, is
        // final; the approved amendment, the draft and the external report are not.
        result.reset();
        List<Boolean> finals = new ArrayList<Boolean>();
        while (result.next()) finals.add(result.isFinalReport());
        assertEquals(List.of(true, false, false, false), finals);
    }
}
