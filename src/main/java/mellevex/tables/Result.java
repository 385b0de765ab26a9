package mellevex.tables;

/**
 * The rows of a table, read one after the other. Subclasses fetch the rows (generateResult,
 * nextRow) and give the values of the current one.
 */
public abstract class Result
{
    protected FieldManager m_fieldManager;
    protected TableParams m_tableParams;
    protected String[] m_fields;
    protected int m_rowNum = -1;

    public Result(FieldManager fieldManager, TableParams tableParams, String[] fields)
    {
        m_fieldManager = fieldManager;
        m_tableParams = tableParams;
        m_fields = fields;
    }

    /** The number of rows of the whole result, over all pages. */
    public abstract int countAll();

    public abstract boolean generateResult();

    protected abstract boolean nextRow();

    protected abstract String getFieldValue(String colid, String defValue);

    /** The values of a field in the current row: its one value, or null. */
    protected String[] getFieldValues(String colid)
    {
        String value = getFieldValue(colid, null);
        return value == null ? null : new String[] {value};
    }

    public abstract String[] getIDFields();

    public abstract boolean reset();

    /** Moves to the next row; false when there is none. */
    public boolean next()
    {
        if (!nextRow())
        {
            return false;
        }
        m_rowNum++;
        return true;
    }

    public String getValue(String colid)
    {
        return getFieldValue(colid, null);
    }

    public String getValue(String colid, String defValue)
    {
        return getFieldValue(colid, defValue);
    }

    public String[] getValues(String colid)
    {
        return getFieldValues(colid);
    }

    /** Where the current row comes from: LOCAL (this device's database), ARCHIVE or QR. */
    public String getRecordSource()
    {
        return "LOCAL";
    }

    public String[] getFields()
    {
        return m_fields;
    }

    /** Sorts added after the asked ones, so that rows of equal value keep one order. */
    public String[] getExtraSorts()
    {
        return new String[0];
    }

    /** The asked sort followed by the extra sorts on fields it does not name. */
    public String[] getSortWithExtras(String[] sort)
    {
        java.util.List<String> all = new java.util.ArrayList<>();
        java.util.Set<String> fields = new java.util.HashSet<>();
        for (String[] part : new String[][] {sort == null ? new String[0] : sort, getExtraSorts()})
        {
            for (String s : part)
            {
                if (fields.add(s.substring(2)))
                {
                    all.add(s);
                }
            }
        }
        return all.toArray(new String[0]);
    }
}
