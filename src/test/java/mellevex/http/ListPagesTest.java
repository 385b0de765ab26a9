/*
 * Reads the admin list pages (folders, tasks, system messages and filter lists) as admin through
 * TestEnv.page, and parses their HTML with two regexes. rows collects body rows, and headers
 * collects column titles whether or not they carry a sort link. LogsTest and DeleteReportPagesTest
 * reuse rows. The tests check access, headers, sorting, paging at twenty rows and column filters.
 */
package mellevex.http;

import mellevex.TestEnv;
import mellevex.WebTest;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The admin list pages, read through the web server as a signed-in user.
 */
public class ListPagesTest extends WebTest
{

    @Before
    public void setUp() throws Exception
    {
        TestEnv.clear();
        TestEnv.update("insert into Sessions values ('s1', 'admin')");
        TestEnv.update("insert into Access values ('admin', 'SAE', null)");
    }

    private static String get(String page, String session) throws Exception
    {
        return TestEnv.page(server, page, session, null);
    }

    /** The cells of the rows below the filter row, one string a row, '|' between cells. */
    static List<String> rows(String html)
    {
        List<String> rows = new ArrayList<>();
        // Each cell must sit on its own line with no '<' inside it. Header rows of <TH> and filter
        // rows holding input markup therefore do not match.
        Matcher m = Pattern.compile("<TR>\n((?:<TD>[^<\n]*</TD>\n)+)</TR>").matcher(html);
        while (m.find()) rows.add(m.group(1).replaceAll("</TD>\n<TD>", "|").replaceAll("</?TD>\n?", ""));
        return rows;
    }

    private static List<String> headers(String html)
    {
        List<String> names = new ArrayList<>();
        // The optional <A ...> skips a sort link so that only the title text is captured.
        Matcher m = Pattern.compile("<TH>(?:<A [^>]*>)?([^<]*)").matcher(html);
        while (m.find()) names.add(m.group(1));
        return names;
    }

    @Test
    public void listPagesShowHeadersValuesSortAndPages() throws Exception
    {
        for (int i = 0; i < 25; i++)
        {
            // Twenty-five users ua to uy; i == 3 stores an empty folder name, shown as &nbsp; for
            // ud.
            TestEnv.update("insert into UsersFolders values ('u" + (char) ('a' + i) + "', " + (i == 3 ? "''" : "'f" + i + "'") + ", " + i + ")");
        }
        // A request without a session gets 403.
        assertTrue(get("/cases/folders.jsp", null).startsWith("403"));
        // d_LUSR sorts by user, descending. Page 1 holds twenty rows, uy down to uf, and page 2
        // holds the remaining five.
        String page = get("/cases/folders.jsp?sort=d_LUSR", "s1");
        assertEquals(List.of("User ID", "Folder Name", "No. of Items"), headers(page));
        List<String> rows = rows(page);
        assertEquals(20, rows.size());
        assertEquals("uy|f24|24", rows.get(0));
        assertEquals("uf|f5|5", rows.get(19));
        assertTrue(page.contains("Page 1 / 2"));
        assertEquals(List.of("ue|f4|4", "ud|&nbsp;|3", "uc|f2|2", "ub|f1|1", "ua|f0|0"), rows(get("/cases/folders.jsp?sort=d_LUSR&page=2", "s1")));

        TestEnv.update("insert into Task (1TID, 1DAT, 1COM) values ('7', '20261217_101112', 'cases.X')");
        page = get("/cases/tasks.jsp?type=Task", "s1");
        assertEquals("Queue", headers(page).get(0));
        // Unset columns render as &nbsp;, numeric ones as 0, and 1DAT is shown formatted.
        assertEquals("&nbsp;|&nbsp;|&nbsp;|0|7|2026-12-17 10:11:12|&nbsp;|&nbsp;|cases.X|&nbsp;|&nbsp;|0|0|0|&nbsp;|&nbsp;|&nbsp;|&nbsp;|&nbsp;",
                     rows(page).get(0));
        assertEquals("No. of Subjobs", headers(get("/cases/tasks.jsp?type=Job", "s1")).get(6));
        TestEnv.update("insert into SystemMessages values ('admin', 'Backup at 6', 'yes')");
        assertEquals(List.of("admin|Backup at 6|yes"), rows(get("/cases/systemmessages.jsp", "s1")));
        TestEnv.update("insert into UserFilterLists values ('admin', 'CT today')");
        assertEquals(List.of("admin|CT today"), rows(get("/cases/filterlists.jsp", "s1")));
    }

    @Test
    public void searchFiltersNarrowTheList() throws Exception
    {
        TestEnv.update("insert into UserFilterLists values ('a', 'abc'), ('b', 'xab'), ('c', 'abx'), ('d', 'b')");
        // %5E is ^, so starts-with ab keeps abc and abx but not xab.
        assertEquals(List.of("a|abc", "c|abx"), rows(get("/cases/filterlists.jsp?sort=a_LUSR&qf_LLST=%5Eab", "s1")));
        // !~x drops rows whose value contains x.
        assertEquals(List.of("a|abc", "d|b"), rows(get("/cases/filterlists.jsp?sort=a_LUSR&qf_LLST=!~x", "s1")));
        // Two exact alternatives match abc and b only.
        assertEquals(List.of("a|abc", "d|b"), rows(get("/cases/filterlists.jsp?sort=a_LUSR&qf_LLST=abc;b", "s1")));
        // %22 is an unclosed quote, so the error is shown under the column's name and no rows are
        // listed.
        String page = get("/cases/filterlists.jsp?qf_LLST=%22ab", "s1");
        assertTrue(page.startsWith("200") && page.contains("Filter Name: Missing closing quote in filter"));
        assertEquals(0, rows(page).size());
        // The page marks the filter's mode: "!~x" checks "does not contain" (index 5).
        assertTrue(get("/cases/filterlists.jsp?qf_LLST=!~x", "s1").contains("(new CheckboxHandler( 'qf', 'LLST', 5 )).init(true"));
    }
}
