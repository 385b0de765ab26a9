package mellevex.imsession;

import mellevex.exception.IMContextException;
import mellevex.http.IMRequest;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * One request of a signed-in user: the request and its parameters, the page's output, the
 * cookies and the user that the sessionid cookie names in SESSIONTBL, with the rights ACCESSTBL
 * gives. regID stays null when no session row matches.
 */
public class IMSession
{
    public HttpServletRequest request;
    public PrintWriter out;
    public Properties COOKIE = new Properties();
    public String regID;
    public String regRights;
    public String _sid;
    public IMRequest imRequest;
    public Properties sessionVariables = new Properties();
    public String httpx_host;
    public String https_host;
    public boolean bIsMSIE;

    public IMSession(HttpServletRequest request, PrintWriter out) throws SQLException
    {
        this.request = request;
        this.out = out;
        if (request == null)
        {
            return;
        }
        if (request.getCookies() != null)
        {
            for (Cookie c : request.getCookies())
            {
                COOKIE.setProperty(c.getName(), c.getValue());
            }
        }
        String host = request.getServerName() + ":" + request.getServerPort();
        https_host = "https://" + host;
        httpx_host = request.isSecure() ? https_host : "http://" + host;
        String agent = request.getHeader("User-Agent");
        bIsMSIE = agent != null && agent.contains("MSIE");
        imRequest = new IMRequest(this);

        String sid = COOKIE.getProperty("sessionid");
        if (sid == null)
        {
            return;
        }
        PreparedStatement st = IMEnv.getDB().prepareStatement("select s.USERID, a.RIGHTS from "
                + IMEnvBase.getEnv("SESSIONTBL") + " s left join " + IMEnvBase.getEnv("ACCESSTBL")
                + " a on s.USERID=a.ID where s.SID=?");
        st.setString(1, sid);
        ResultSet rs = st.executeQuery();
        if (rs.next())
        {
            _sid = sid;
            regID = rs.getString(1);
            regRights = rs.getString(2) == null ? "" : rs.getString(2);
        }
        st.close();
    }

    /**
     * Makes the request's parameters (imRequest) anew, or when there are none yet. A session
     * without a request (a task's) has none to make.
     */
    public IMRequest createIMRequest(boolean bRenew) throws IMContextException
    {
        if (request == null)
        {
            throw new IMContextException("No request to take the parameters from");
        }
        if (imRequest == null || bRenew)
        {
            imRequest = new IMRequest(this);
        }
        return imRequest;
    }

    /** Whether the user's rights hold every letter of the given ones. */
    public boolean hasRight(String rights)
    {
        for (char c : rights.toCharArray())
        {
            if (regRights == null || regRights.indexOf(c) < 0)
            {
                return false;
            }
        }
        return true;
    }

    /** Whether the request's User-Agent contains the text. */
    public boolean isAgent(String text)
    {
        String agent = request.getHeader("User-Agent");
        return agent != null && agent.contains(text);
    }

    /** Whether the viewer is started through the GetPbs servlet rather than getpbs.jsp. */
    public static boolean isGetPbsServlet()
    {
        return "true".equals(IMEnvBase.getEnv("GETPBS_SERVLET"));
    }

    /** The session of the request a thread serves, handed on to the threads it starts. */
    private static final InheritableThreadLocal<IMSession> s_session = new InheritableThreadLocal<>();

    public static IMSession getSession()
    {
        return s_session.get();
    }

    public static void setSession(IMSession session)
    {
        s_session.set(session);
    }
}
