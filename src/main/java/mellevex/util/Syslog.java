package mellevex.util;

/**
 * Logger of one program part. Levels are syslog priorities: 0-3 are errors, 4-6 information,
 * 7 debug output (written only when DEBUG is true).
 */
public class Syslog
{
    private final String m_name;

    public Syslog(String name, int option, String facility)
    {
        m_name = name;
    }

    public void syslog(int level, String message)
    {
        if (level <= 3)
        {
            Helper.log("ERROR", m_name, message);
        }
        else if (level < 7)
        {
            Helper.log("INFO", m_name, message);
        }
        else if (Helper.isDebug())
        {
            Helper.log("DEBUG", m_name, message);
        }
    }

    /** Debug output of the whole program (written only when DEBUG is true). */
    public static void debugLog(String message)
    {
        Helper.DEBUG(message);
    }
}
