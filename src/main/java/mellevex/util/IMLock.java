package mellevex.util;

import mellevex.imsession.IMSession;

/**
 * The locks a page holds while it edits a study.
 */
public class IMLock
{
    /** The lock id of the request (cIMLockID), else the session id. */
    public static String getLockIDFromIS(IMSession session)
    {
        String id = session.imRequest.getVal("cIMLockID");
        return id == null || id.length() == 0 ? session._sid : id;
    }
}
