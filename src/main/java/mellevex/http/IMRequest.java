package mellevex.http;

import mellevex.imsession.IMSession;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of a request, which the page may change.
 */
public class IMRequest
{
    private final Map<String, String[]> m_params = new HashMap<>();

    public IMRequest(IMSession session)
    {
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
}
