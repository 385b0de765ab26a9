package mellevex.imsession;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings of the program: conf/env.properties (or the file the system property mellevex.env
 * names), then the process environment. Values may refer to other keys as ${KEY}.
 */
public class IMEnvBase
{
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");
    private static Properties m_settings;

    private static synchronized Properties settings()
    {
        if (m_settings == null)
        {
            Properties props = new Properties();
            String file = System.getProperty("mellevex.env", "conf/env.properties");
            try (InputStream is = new FileInputStream(file))
            {
                props.load(is);
            }
            catch (IOException e)
            {
                System.err.println("IMEnvBase: settings file " + file + " not read: " + e);
            }
            m_settings = props;
        }
        return m_settings;
    }

    /**
     * Returns the value of a setting, with its ${KEY} references replaced, or null when it is
     * not set.
     */
    public static String getEnv(String key)
    {
        String value = System.getenv(key);
        if (value == null)
        {
            value = settings().getProperty(key);
        }
        if (value == null)
        {
            return null;
        }
        Matcher m = REFERENCE.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            String ref = getEnv(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(ref == null ? "" : ref));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
