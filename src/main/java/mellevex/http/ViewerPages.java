package mellevex.http;

import mellevex.imsession.IMSession;
import mellevex.jsputil.ViewerProfileManager;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * The pages the viewer, an outside client, calls: its configuration and the user's profile.
 * Each answers plain text.
 */
public class ViewerPages
{
    /** getuserconfig.jsp[?plugins=true]: configuration and profiles as XML; status 500 on error. */
    static void getUserConfig(IMSession session, HttpServletResponse response)
    {
        String data = ViewerProfileManager.getAllDataForViewer(session, null, "true".equals(session.imRequest.getVal("plugins")));
        response.setContentType("text/xml; charset=UTF-8");
        if (data == null)
        {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        session.out.print(data);
    }

    /** getuserprofile.jsp: the user's profile.ini, or the group's. */
    static void getUserProfile(IMSession session, HttpServletResponse response)
    {
        response.setContentType("text/plain; charset=UTF-8");
        session.out.print(ViewerProfileManager.getUserProfileData(session, "profile.ini", true, null));
    }

    /** setuserprofile.jsp: writes the posted data to the file of the user's folder. */
    static void setUserProfile(IMSession session, HttpServletResponse response)
    {
        response.setContentType("text/plain; charset=UTF-8");
        session.out.print(ViewerProfileManager.writeUserProfileXML(session, session.imRequest.getVal("file"),
                                                                   session.imRequest.getVal("data")));
    }

    /**
     * copyprofile.jsp: copies the profile of user "from" (default the signed-in one), its blocks
     * "block" if given, to the users "to"; mode replace, overwrite or update (the default).
     */
    static void copyProfile(IMSession session, HttpServletResponse response)
    {
        response.setContentType("text/plain; charset=UTF-8");
        String from = session.imRequest.getVal("from") == null ? session.regID : session.imRequest.getVal("from");
        String[] to = session.imRequest.getVals("to") == null ? new String[0] : session.imRequest.getVals("to");
        String[] blocks = session.imRequest.getVals("block");
        String mode = session.imRequest.getVal("mode");
        ViewerProfileManager vpm = new ViewerProfileManager(from);
        if (!vpm.profileExists)
        {
            session.out.print("ERROR: no profile");
            return;
        }
        vpm.removeUserSensitiveData();
        if (blocks != null)
        {
            vpm.cropBlocks(blocks);
        }
        List<String> failed = "replace".equals(mode) ? vpm.writeProfile(to) : vpm.updateProfile(to, "overwrite".equals(mode));
        session.out.print(failed.isEmpty() ? "OK" : "ERROR: " + String.join(" ", failed));
    }
}
