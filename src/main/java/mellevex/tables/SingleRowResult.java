/*
 * Serves a given Properties row as a result of one row, or of no row when it is null.
 */
package mellevex.tables;

import java.util.Properties;

/**
 * A result of one row at most, its values given (none when null).
 */
public class SingleRowResult extends Result
{
    private final Properties m_row;

    public SingleRowResult(Properties row, String[] fields)
    {
        super(null, null, fields);
        m_row = row;
    }

    public int countAll()
    {
        return m_row == null ? 0 : 1;
    }

    public boolean generateResult()
    {
        return true;
    }

    protected boolean nextRow()
    {
        // Result.next moves m_rowNum from -1 to 0 after the first row, so a second call is false;
        // reset makes the row readable again.
        return m_row != null && m_rowNum < 0;
    }

    protected String getFieldValue(String colid, String defValue)
    {
        return m_row.getProperty(colid, defValue);
    }

    public String[] getIDFields()
    {
        return new String[0];
    }

    public boolean reset()
    {
        m_rowNum = -1;
        return true;
    }
}
