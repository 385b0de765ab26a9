package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;

import java.util.Set;

/**
 * The values of one table of the database, its fields those of the fields table.
 */
public class DBLayoutDataSource extends LayoutDataSource
{
    protected final IMSession m_session;
    protected final String m_schema;
    protected final String m_table;

    public DBLayoutDataSource(IMSession session, String schema, String table)
    {
        m_session = session;
        m_schema = schema;
        m_table = table;
    }

    /** The table holding a field, or null when this source's table does not hold it. */
    public String getTableFor(String fid)
    {
        Set<String> tables = IMBaseFieldManager.DEFAULTFIELDMANAGER.getTableNames(fid);
        return tables != null && tables.contains(m_table) ? m_table : null;
    }

    /** The table of this source. */
    public String getTable()
    {
        return m_table;
    }
}
