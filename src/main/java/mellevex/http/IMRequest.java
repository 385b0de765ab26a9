package mellevex.http;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of a request, which the page may change.
 */
public class IMRequest
{
    private final Map<String, String[]> m_params = new HashMap<>();
    private final IMSession m_session;

    public IMRequest(IMSession session)
    {
        m_session = session;
        m_params.putAll(session.request.getParameterMap());
    }

    /** The first value of a parameter, or null. */
    public String getVal(String name)
    {
        String[] vals = m_params.get(name);
        return vals == null || vals.length == 0 ? null : vals[0];
    }

    public String[] getVals(String name)
    {
        return m_params.get(name);
    }

    public void setProperty(String name, String value)
    {
        m_params.put(name, new String[] {value});
    }

    public Map<String, String[]> getParameters()
    {
        return m_params;
    }

    /** A new name for a context of the session's user: parameters kept for a later page. */
    public static String createContextName(IMSession session)
    {
        return "ctx" + System.currentTimeMillis() + "_" + Helper.getCounter();
    }

    /** The file of a context: USERS_DATA/&lt;user&gt;/contexts/&lt;sid&gt;/&lt;name&gt;.rec (IMPB). */
    public static String getContextFileName(String user, String sid, String name)
    {
        return IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/contexts/" + sid + "/" + name + ".rec";
    }

    /** Sets the parameters that the session's context of this name holds. */
    public void loadContext(String name)
    {
        IMProperties context = new IMProperties();
        context.recRead(getContextFileName(m_session.regID, m_session._sid, name));
        for (String key : context.stringPropertyNames())
        {
            setProperty(key, context.getProperty(key));
        }
    }
}
