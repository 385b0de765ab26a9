/*
 * Exercises table support: SQLResult turns a TableDescriptor's filters, sort and page into select
 * and count SQL, CheckboxAction.printTD writes checkbox cells into the session's writer from stub
 * rows built by row, IMFieldManager turns filters on DICOM-tagged fields into query lines, and
 * IMFilter stores per-field default search modes. Tests that touch the database call TestEnv.init
 * first.
 */
package mellevex.tables;

import mellevex.TestEnv;
import mellevex.filters.IMFilter;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.imtables.UserFolderFieldManager;

import org.junit.Test;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import static org.junit.Assert.assertEquals;

/**
 * The SQL of a listing, checkbox cells, DICOM queries of filters and default search modes.
 */
public class TablesTest
{
    @Test
    public void listingQueryHasFiltersSortAndPage() throws Exception
    {
        TestEnv.init();
        TableDescriptor td = new TableDescriptor();
        td.setFieldManager(new UserFolderFieldManager());
        Properties filters = new Properties();
        // ! negates and ~ matches a substring, giving NOT ((LFOL LIKE '%o''k%')) with the single
        // quote doubled.
        filters.setProperty("LFOL", "!~o'k");
        td.getTableParams().setFilters(filters);
        // The d_ prefix sorts the column descending.
        td.getTableParams().setSort(new String[] {"d_LITM"});
        // With 20 rows a page, page 3 starts at OFFSET (3 - 1) x 20 = 40, so pages count from 1;
        // the count query keeps the filter but drops sort and paging.
        td.getTableParams().setPage(3);
        SQLResult r = new SQLResult(td);
        r.createQuery();
        assertEquals("select LUSR as `LUSR`, LFOL as `LFOL`, LITM as `LITM` from UsersFolders where 1=1"
                     + " AND NOT ((LFOL LIKE '%o''k%')) ORDER BY LITM DESC LIMIT 20 OFFSET 40", r.m_selectQuery);
        assertEquals("select count(*) as NUMOFREC from UsersFolders where 1=1 AND NOT ((LFOL LIKE '%o''k%'))", r.m_countQuery);
    }

    /** One row of values. */
    private static Result row(String... pairs)
    {
        Properties values = new Properties();
        // Arguments alternate column and value; an odd count throws at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) values.setProperty(pairs[i], pairs[i + 1]);
        return new Result(null, null, null)
        {
            public int countAll() { return 1; }
            public boolean generateResult() { return true; }
            protected boolean nextRow() { return false; }
            // Only this method serves data, returning defValue for a column the row lacks.
            protected String getFieldValue(String colid, String defValue) { return values.getProperty(colid, defValue); }
            protected String[] getFieldValues(String colid) { return null; }
            public String[] getIDFields() { return null; }
            public boolean reset() { return true; }
        };
    }

    @Test
    public void checkboxCellsAreCheckedForConfiguredValues() throws Exception
    {
        Properties extra = new Properties();
        extra.setProperty("idPrefix", "p");
        TableProperties props = new TableProperties(extra);
        StringWriter html = new StringWriter();
        IMSession session = new IMSession(null, new PrintWriter(html, true));
        // The value joins columns A and B with /, here 1/2, which is among the checked values, so
        // the box is CHECKED; the extra attributes go into the TD.
        new CheckboxAction(props, "A;B", "sel", new String[] {"1/2"}).printTD(session, row("A", "1", "B", "2"), null, " class=x", 27, 5);
        // The value is HTML-escaped and, not being 1/2, left unchecked.
        new CheckboxAction(props, "A", "sel", new String[] {"1/2"}).printTD(session, row("A", "<1>"), null, "", 0, 0);
        // With the extra flag and no values a spacer image is printed instead, its id being
        // idPrefix p plus Cell.colRow2ID(1, 1), which is B1.
        new CheckboxAction(props, "A", "sel", null, true).printTD(session, row(), null, "", 1, 1);
        assertEquals("<TD class=x nowrap>\n<INPUT TYPE=CHECKBOX NAME=\"sel\" VALUE=\"1/2\" CHECKED>\n\n</TD>"
                     + "<TD nowrap>\n<INPUT TYPE=CHECKBOX NAME=\"sel\" VALUE=\"&lt;1&gt;\">\n\n</TD>"
                     + "<TD nowrap>\n<SCRIPT>getImage2node(\"pB1\",\"spacer\", 19, 17);</SCRIPT>\n\n</TD>", html.toString());
        // Columns become zero-based letters and rows stay numbers: 1 is B and 26 is AA, so column
        // 27 with row 5 gives AB5.
        assertEquals("AB5", Cell.colRow2ID(27, 5));
    }

    @Test
    public void filtersOfTaggedFieldsMakeADicomQuery() throws Exception
    {
        TestEnv.init();
        // Of the three Tstudy fields only PNAM and PID carry a DICOM tag; NOTE's is empty.
        TestEnv.update("insert into Fields values ('PNAM', 'Tstudy', 'PNAME', 'Patient', 'PN', '0010,0010'),"
                       + " ('PID', 'Tstudy', 'PID', 'Patient ID', 'LO', '0010,0020'), ('NOTE', 'Tstudy', 'NOTE', 'Note', 'LO', '')");
        IMFieldManager fm = new IMFieldManager("Tstudy");
        // The manager read the fields when it was built, so the rows can be removed at once and
        // the lookups below still work.
        TestEnv.update("delete from Fields where TABLENAME='Tstudy'");
        Properties filters = new Properties();
        filters.setProperty("PNAM", "^DOE");
        // ^ means starts-with and becomes a trailing *; an entry is the tag in parentheses, the
        // value in brackets and a newline.
        assertEquals("(0010,0010) [DOE*]\n", fm.getDicomQuery(filters));
        filters.setProperty("NOTE", "x");
        filters.setProperty("PID", "~12");
        // ~ means contains and gets * on both sides; a field without a tag yields no entry, and a
        // ;-separated list yields empty brackets.
        assertEquals("(0010,0020) [*12*]\n", fm.getDicomQueryEntry("~12", "PID"));
        assertEquals("", fm.getDicomQueryEntry("x", "NOTE"));
        assertEquals("(0010,0010) []\n", fm.getDicomQueryEntry("a;b", "PNAM"));
    }

    @Test
    public void defaultSearchModeIsKeptInTheFieldConfiguration() throws Exception
    {
        TestEnv.init();
        // A field with no stored mode reads 0; the mode is passed as a string and changes LLST
        // alone.
        assertEquals(0, IMFilter.getDefaultSearchMode("LLST"));
        IMFilter.setDefaultSearchMode("LLST", "2");
        assertEquals(2, IMFilter.getDefaultSearchMode("LLST"));
        assertEquals(0, IMFilter.getDefaultSearchMode("LUSR"));
    }
}
