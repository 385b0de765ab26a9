/*
 * Checks calculated fields of the logs list (schLog). value compiles an expression to SQL through
 * IMExpressionEvaluator and runs it against Logs, and the descriptor test writes .exp files where
 * IMBaseFieldManager looks them up. A site file takes precedence over a shipped one under
 * component/cases/cfg, and display names come from the shipped fieldNames.rec. A descriptor is
 * cached until its file's modification time changes. Compile errors surface as IMException with
 * fixed messages.
 */
package mellevex.expression;

import mellevex.TestEnv;
import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.descriptor.CalculatedFieldDescriptor;
import mellevex.layout.datasource.pointer.FieldPointer;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/**
 * Calculated fields: the expressions' SQL on the database, and the descriptors read from the
 * expression files.
 */
public class CalculatedFieldsTest
{
    @Before
    public void setUp() throws Exception
    {
        TestEnv.init();
    }

    /** Writes an expression file of the logs list, the site's or the one shipped with the component. */
    private static File expression(boolean shipped, String colid, String text) throws Exception
    {
        // With shipped set, the file goes under component/cases/cfg; otherwise it goes to the site
        // root. pa2 is written both ways below.
        String path = (shipped ? "component/cases/cfg/" : "") + "calculated_fields/schLog/" + colid + ".exp";
        TestEnv.write(path, text);
        return TestEnv.file(path);
    }

    /** The type and value of an expression on the logs row. */
    private static String value(String expression) throws Exception
    {
        IMExpression e = new IMExpressionEvaluator().getExpressionSQL(expression, new IMExpressionContextLayout("schLog"));
        // Returns, for example, "number:4096" for OSIZ * 2 with OSIZ 2048. Only the first result
        // row is read, so Logs should hold a single row.
        return e.getType() + ":" + TestEnv.rows("select " + e.getSQL() + " from Logs").get(0);
    }

    @Test
    public void expressionsOfEachTypeRunOnTheDatabase() throws Exception
    {
        TestEnv.update("insert into Logs (TaskDT, Prog, ACTN, OSIZ) values ('20240101_010000', 'import', 'store', '2048')");
        // OSIZ is stored as the string '2048' yet is typed as a number: 2048 * 2 = 4096.
        assertEquals("number:4096", value("OSIZ * 2"));
        assertEquals("string:import:store", value("Prog + ':' + ACTN"));
        assertEquals("datetime:20240101_010000", value("TaskDT"));
        // Subtracting two datetimes gives an interval in seconds; one hour after midnight gives
        // 3600.
        assertEquals("interval:3600", value("TaskDT - '20240101_000000'"));
        assertEquals("boolean:1", value("OSIZ > 1000 and TaskDT < '20240102_000000'"));
        // Precedence: * binds before +, parentheses override it, and "and" binds tighter than
        // "or". The third case therefore reads 1=1 or (1=2 and not 1=1), which is true.
        assertEquals("number:7", value("1 + 2 * 3"));
        assertEquals("number:9", value("(1 + 2) * 3"));
        assertEquals("boolean:1", value("1 = 1 or 1 = 2 and not 1 = 1"));
        String[][] mistakes = {{"Nope + 1", "Unknown field: Nope"}, {"OSIZ * (2", "Syntax error: ) missing"},
                               {"OSIZ 2", "Syntax error at: 2"}, {"OSIZ $ 2", "Syntax error at: $ 2"},
                               {"Prog * 2", "Type mismatch: string * number"}, {"not OSIZ", "Type mismatch: not number"}};
        for (String[] mistake : mistakes)
        {
            try
            {
                value(mistake[0]);
                // Reaching fail means the expression compiled, so the failure is labelled with
                // that expression.
                fail(mistake[0]);
            }
            catch (IMException e)
            {
                assertEquals(mistake[1], e.getMessage());
            }
        }
    }

    @Test
    public void descriptorsComeFromTheSiteOrShippedFilesAndFollowTheirChanges() throws Exception
    {
        File xa1 = expression(false, "xa1", "OSIZ * 2");
        expression(true, "pa1", "OSIZ + 10");
        expression(true, "pa2", "OSIZ + 20");
        // The site pa2 (+30) is expected to win over the shipped pa2 (+20).
        expression(false, "pa2", "OSIZ + 30");
        TestEnv.write("component/cases/cfg/calculated_fields/fieldNames.rec", "pa1=\"Size plus ten\"\n");
        CalculatedFieldDescriptor d = (CalculatedFieldDescriptor) IMBaseFieldManager.staticGetDescriptor("xa1");
        // The database name is CALC_ plus the upper-cased colid, the VR is xn, and the depending
        // colids are the fields the expression reads.
        assertEquals("CALC_XA1|xa1|xn|" + Set.of("OSIZ"), d.getDbName() + "|" + d.getUiName() + "|" + d.getVR() + "|" + d.m_dependingColids);
        assertEquals("Size plus ten", IMBaseFieldManager.staticGetUiName("pa1"));
        assertEquals("OSIZ + 10", ((CalculatedFieldDescriptor) IMBaseFieldManager.staticGetDescriptor("pa1")).m_sexpr);
        assertEquals("OSIZ + 30", ((CalculatedFieldDescriptor) IMBaseFieldManager.staticGetDescriptor("pa2")).m_sexpr);

        // A second lookup with no file change returns the cached instance.
        assertSame(d, IMBaseFieldManager.staticGetDescriptor("xa1"));
        expression(false, "xa1", "OSIZ + 1");
        // Moving the timestamp two seconds forward makes the rewrite count as a change even where
        // file times are coarse.
        xa1.setLastModified(xa1.lastModified() + 2000);
        // The refreshed expression compiles with OSIZ wrapped as (OSIZ+0).
        assertEquals("(((OSIZ+0) + 1))", IMBaseFieldManager.staticGetSqlExpression("xa1"));

        try
        {
            // xb1 has no expression file, so the lookup throws instead of returning null.
            IMBaseFieldManager.staticGetDescriptor("xb1");
            fail();
        }
        catch (RuntimeException e)
        {
            assertEquals("m_layoutDescriptor is null, listType: 11 colid: xb1", e.getMessage());
        }
        // ya1 gives null from the manager, but the descriptor constructor rejects it outright.
        assertNull(IMBaseFieldManager.staticGetDescriptor("ya1"));
        try
        {
            new CalculatedFieldDescriptor("ya1");
            fail();
        }
        catch (RuntimeException e)
        {
            assertEquals("Not a calculated colid: ya1", e.getMessage());
        }
        // maxRadDecode maps each character of its argument to one char; the expected code points
        // for "aZ1" are 10, 35 and 1.
        assertEquals("" + (char) 10 + (char) 35 + (char) 1, FieldPointer.maxRadDecode("aZ1"));
    }
}
