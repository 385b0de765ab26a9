/*
 * Parses what is typed into a list column's search field and checks the result three ways:
 * getSQLClause on column c, a round trip through generateFilterString, and getQRClause for a DICOM
 * query key. A leading "!" negates, "^" means starts-with, "~" means contains, ";" separates
 * alternatives, and double quotes protect separators and prefix characters. A <searchfilter..>
 * wrapper carries one mode for all values. Malformed quoting raises IMException.
 */
package mellevex.filters;

import mellevex.exception.IMException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The column filter typed into a list page's search field: its grammar, SQL and query clauses,
 * and its regenerated form.
 */
public class IMFilterStringTest
{
    private static IMFilterString parse(String filter) throws IMException
    {
        IMFilterString fs = new IMFilterString();
        fs.parseFilterString(filter);
        return fs;
    }

    private static String sql(String filter) throws IMException
    {
        // Every case here passes false as getSQLClause's second argument.
        return parse(filter).getSQLClause("c", false);
    }

    @Test
    public void selectAndSearchStylesGiveSqlClauses() throws Exception
    {
        assertEquals(" AND ((c='a') OR (c='b'))", sql("a;b"));
        assertEquals(" AND NOT ((c='a') OR (c='b'))", sql("!a;b"));
        assertEquals(" AND ((c LIKE 'ab%'))", sql("^ab"));
        assertEquals(" AND ((c LIKE '%x%'))", sql("~x"));
        assertEquals(" AND NOT ((c LIKE '%x%'))", sql("!~x"));
        // The wrapper's "!~" mode applies to each value inside it, giving one NOT over two LIKE
        // terms.
        assertEquals(" AND NOT ((c LIKE '%a%') OR (c LIKE '%b%'))", sql("<searchfilter!~>a;b</searchfilter>"));
        assertEquals(" AND ((c='a'))", sql("<searchfilter>a</searchfilter>"));
    }

    @Test
    public void quotedEmptyAndEscapedValues() throws Exception
    {
        assertEquals(" AND ((c='a;b') OR (c='c'))", sql("\"a;b\";c"));
        // Inside quotes, a backslash escapes the next character; the SQL literal then doubles any
        // backslash.
        assertEquals(" AND ((c='a\"b\\\\c'))", sql("\"a\\\"b\\\\c\""));
        // A backslash before an ordinary character such as d is kept as a literal backslash.
        assertEquals(" AND ((c='a\\\\d'))", sql("\"a\\d\""));
        // An empty filter searches for an empty value, a lone "!" for any other.
        assertEquals(" AND (((c='' OR c IS NULL)))", sql(""));
        assertEquals(" AND NOT (((c='' OR c IS NULL)))", sql("!"));
        // Single quotes are doubled inside the SQL literal.
        assertEquals(" AND ((c='it''s'))", sql("it's"));
        // In LIKE patterns % and _ match themselves, and so does a backslash.
        assertEquals(" AND ((c LIKE '%it''s 5\\%\\_%'))", sql("~it's 5%_"));
        // Trace: the quoted text a\\b unescapes to a\b. LIKE escaping doubles the backslash to
        // a\\b, and the SQL literal doubles it again, giving four backslashes.
        assertEquals(" AND ((c LIKE 'a\\\\\\\\b%'))", sql("^\"a\\\\b\""));
    }

    @Test
    public void generatedFilterStringParsesBackToTheSameFilter() throws Exception
    {
        String[][] cases = {
            {"a;\"b;c\"", "a;\"b;c\""},
            {"!\"\"", "!"},
            {"\"!x\";\"^y\";\"a\\\"b\\\\c\"", "\"!x\";\"^y\";\"a\\\"b\\\\c\""},
            {"<searchfilter^>ab</searchfilter>", "^ab"},
            {"<searchfilter!~>a;\"\";\"<b\"</searchfilter>", "<searchfilter!~>a;\"\";\"<b\"</searchfilter>"},
        };
        for (String[] c : cases)
        {
            // c[1] is parsed and c[0] is the expected regenerated text. Note that "!" regenerates
            // as !"" and "^ab" as a <searchfilter^> wrapper. The second assertion checks that the
            // regenerated text parses to the same SQL.
            IMFilterString fs = parse(c[1]);
            assertEquals(c[0], fs.generateFilterString());
            assertEquals(fs.getSQLClause("c", false), sql(fs.generateFilterString()));
        }
    }

    @Test
    public void qrClauseOfOnePartFilter() throws Exception
    {
        assertEquals("(0010,0010) [Smith]\n", parse("Smith").getQRClause("0010,0010", false));
        assertEquals("(0010,0010) [Sm*]\n", parse("^Sm").getQRClause("0010,0010", false));
        assertEquals("(0010,0010) [*mit*]\n", parse("~mit").getQRClause("0010,0010", false));
        // A filter with two alternatives gives an empty query value.
        assertEquals("(0010,0010) []\n", parse("a;b").getQRClause("0010,0010", false));
    }

    @Test
    public void malformedQuotesAreRejected() throws Exception
    {
        String[][] cases = {
            {"\"abc", "Missing closing quote in filter"},
            {"a;\"b\\\"", "Missing closing quote in filter"},
            {"\"a\"b;c", "Unexpected text after a quoted filter value"},
        };
        for (String[] c : cases)
        {
            try
            {
                parse(c[0]);
                fail(c[0]);
            }
            catch (IMException e)
            {
                assertEquals(c[1], e.getMessage());
            }
        }
    }
}
