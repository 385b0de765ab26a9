package mellevex.jsputil;

import mellevex.imsession.IMSession;

/**
 * Where the viewer of a study is started.
 */
public class GetpbsToolbox
{
    /** /GetPbs/&lt;millis&gt;.pbs with the GetPbs servlet, else /cases/getpbs.jsp. */
    public static String getURLforGetpbs()
    {
        return IMSession.isGetPbsServlet() ? "/GetPbs/" + System.currentTimeMillis() + ".pbs" : "/cases/getpbs.jsp";
    }
}
