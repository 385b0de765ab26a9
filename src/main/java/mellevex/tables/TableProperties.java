package mellevex.tables;

import java.util.Properties;

/**
 * Extra settings of one table, such as the idPrefix of its cell ids.
 */
public class TableProperties
{
    private final Properties m_extra;

    public TableProperties(Properties extra)
    {
        m_extra = extra;
    }

    public String getExtraProperty(String key)
    {
        return m_extra.getProperty(key);
    }
}
