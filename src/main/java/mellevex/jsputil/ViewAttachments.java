package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.types.number.IMTypeATNM;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * The attachments of a study (its object rows with ISATTACH 'yes') that a user may see at a
 * location: those shown there and those its document type hides there.
 */
public class ViewAttachments
{
    /** An attachment: a file of the study's folder, a PACS object when it has a SOP instance UID. */
    public static class AttachmentView
    {
        private final String m_study;
        private final String m_sopiuid;
        private final String m_url;

        AttachmentView(String study, String sopiuid, String url)
        {
            m_study = study;
            m_sopiuid = sopiuid;
            m_url = url;
        }

        public String getSOPIUID()
        {
            return m_sopiuid;
        }

        /** The file's name in the study's folder. */
        public String getURL()
        {
            return m_url;
        }

        /** The path that serves the file. */
        String getLink()
        {
            return (m_sopiuid == null ? "/schedulerAttachment" : "/pacsPdfAttachment") + "?cStudy="
                   + Helper.URLEncode(m_study) + "&url=" + Helper.URLEncode(m_url);
        }

        /** An image of the attachment that shows the file in the iframe on a click. */
        public String getThumbnailImage(String iframe)
        {
            return "<IMG class='thumbimage' alt=\"" + Helper.htmlEncode(m_url) + "\" title=\"" + Helper.htmlEncode(m_url)
                   + "\" onclick=\"showAttachment('" + getLink() + "', '" + Helper.htmlEncode(iframe) + "')\">";
        }
    }

    /** A JPEG image, shown by its frame. */
    public static class JpegView extends AttachmentView
    {
        public int m_frameNum = 1;

        JpegView(String study, String sopiuid, String url)
        {
            super(study, sopiuid, url);
        }

        String getLink()
        {
            return super.getLink().replace("/pacsPdfAttachment?", "/pacsImageAttachment?");
        }

        public String getThumbnailImage(String iframe)
        {
            return super.getThumbnailImage(iframe).replace("<IMG ", "<IMG src=\"" + getLink() + "\" ");
        }
    }

    private final Vector<AttachmentView> m_visible = new Vector<>();
    private final Vector<AttachmentView> m_hidden = new Vector<>();

    /** The attachments of a study that the session's user may see, at a location. */
    public static ViewAttachments createAndCollectVA(IMSession session, String uid, AttachmentManager.LOCATION location)
            throws SQLException
    {
        ViewAttachments va = new ViewAttachments();
        try (PreparedStatement st = IMEnv.getDB().prepareStatement("select FNAME, SOPIUID, DOCTYPE from "
                + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=? and " + IMTypeATNM.isAttachmentClause() + " order by FNAME"))
        {
            st.setString(1, uid);
            ResultSet rs = st.executeQuery();
            while (rs.next())
            {
                String file = rs.getString(1);
                AttachmentView view = rs.getString(2) != null && file.toLowerCase().matches(".*\\.jpe?g")
                                      ? new JpegView(uid, rs.getString(2), file) : new AttachmentView(uid, rs.getString(2), file);
                AttachmentManager.ACCESS access = AttachmentManager.getAccess(String.valueOf(rs.getString(3)), session.regID, location);
                if (access != AttachmentManager.ACCESS.NO)
                {
                    (access == AttachmentManager.ACCESS.HIDDEN ? va.m_hidden : va.m_visible).add(view);
                }
            }
        }
        return va;
    }

    public Vector<AttachmentView> getVisibleViews()
    {
        return m_visible;
    }

    public Vector<AttachmentView> getHiddenViews()
    {
        return m_hidden;
    }
}
