package mellevex.imsession;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Access to the settings, the database and the debug log.
 */
public class IMEnv extends IMEnvBase
{
    /** The pages' config file (IMPB): e.g. reportEditor=server keeps report editing in the page. */
    public static final String GUI_CONF = getEnv("GUI_CONF");

    private static Connection m_db;

    /**
     * Returns the connection to the database that DB_URL names, opened on first use and again
     * when it was closed.
     */
    public static synchronized Connection getDB() throws SQLException
    {
        if (m_db == null || m_db.isClosed())
        {
            m_db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"),
                                               getEnv("DB_PASSWORD"));
        }
        return m_db;
    }

    public static void debugLog(String message)
    {
        Helper.DEBUG(message);
    }

    /**
     * A value of an IMPB config file, or null when the file or the key is missing.
     */
    public static String getConfigProperty(String path, String key)
    {
        return getConfigProperty(path, key, null);
    }

    public static String getConfigProperty(String path, String key, String defValue)
    {
        return IMProperties.readValueFromFile(path, key, defValue);
    }
}
