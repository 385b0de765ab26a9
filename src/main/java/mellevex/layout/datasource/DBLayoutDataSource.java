package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.descriptor.CalculatedFieldDescriptor;
import mellevex.imtables.descriptor.FieldDescriptor;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The values of one table of the database, its fields those of the fields table.
 */
public class DBLayoutDataSource extends LayoutDataSource
{
    protected final IMSession m_session;
    protected final String m_schema;
    protected final String m_table;
    /** The row shown, by field id. */
    protected final Map<String, String> m_row = new HashMap<>();

    public DBLayoutDataSource(IMSession session, String schema, String table)
    {
        m_session = session;
        m_schema = schema;
        m_table = table;
    }

    /**
     * The table holding a field, or null when this source's table does not hold it. A calculated
     * field is held by a table holding all the fields it is calculated from.
     */
    public String getTableFor(String fid)
    {
        FieldDescriptor desc = IMBaseFieldManager.DEFAULTFIELDMANAGER.getDescriptor(fid);
        if (desc instanceof CalculatedFieldDescriptor)
        {
            for (String colid : ((CalculatedFieldDescriptor) desc).m_dependingColids)
            {
                if (getTableFor(colid) == null)
                {
                    return null;
                }
            }
            return m_table;
        }
        Set<String> tables = desc == null ? null : desc.getTableNames();
        return tables != null && tables.contains(m_table) ? m_table : null;
    }

    /** The row's value of a field; NULL is empty. */
    public String getValue(FieldPointer field)
    {
        String value = m_row.get(field.m_sfieldID);
        return value == null ? "" : value;
    }

    public void setValue(String fid, String value)
    {
        m_row.put(fid, value);
    }

    /** A field of this source's table, to a user with the right E. */
    public boolean isEditable(FieldPointer field)
    {
        return m_session.hasRight("E") && getTableFor(field.m_sfieldID) != null;
    }

    public IMSession getSession()
    {
        return m_session;
    }

    /** The table of this source. */
    public String getTable()
    {
        return m_table;
    }
}
