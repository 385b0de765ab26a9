package mellevex.dotcom;

/**
 * One device of the system: its id, address, whether it only holds a database, and its parent.
 */
public class DotcomDevice
{
    private final String m_id;
    private final String m_address;
    private final boolean m_dbOnly;
    private final String m_parent;

    public DotcomDevice(String id, String address, boolean dbOnly, String parent)
    {
        m_id = id;
        m_address = address;
        m_dbOnly = dbOnly;
        m_parent = parent;
    }

    public String getId()
    {
        return m_id;
    }

    public String getAddress()
    {
        return m_address;
    }

    public boolean isDbOnly()
    {
        return m_dbOnly;
    }

    /** The id of the parent device, or null for the top of the system. */
    public String getParent()
    {
        return m_parent;
    }
}
