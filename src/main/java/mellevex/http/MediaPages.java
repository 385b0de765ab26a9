/*
 * Lets a user put chosen studies on a DICOM media and then follow the session. dicomMedia gathers
 * study, series and object parameters into a TreeMap of StudySubSet keyed by study uid. It runs
 * DicomMediaCreator.check over them, then either starts a DicomMediaCreator (start=1) or shows a
 * confirmation form. That form re-posts every selection as hidden fields, along with the media
 * settings. dicomMediaStatus reports a session from the creator's collect status and from marker
 * files in the session's temporary directory. The private helpers give defaults for absent
 * parameters, HTML-encoded messages and select rows.
 */
package mellevex.http;

import mellevex.dicom.DicomMediaCreator;
import mellevex.dicom.DicomMediaSession;
import mellevex.dicom.StudySubSet;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.io.PrintWriter;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

/**
 * The pages that put studies on a DICOM media (CD, DVD, USB stick, ...): the form that checks the
 * studies and starts a media session, and the status of a session.
 */
public class MediaPages
{
    /**
     * Choices shown in the mediaType and compression selects. The first of each equals the default
     * that value() returns when the parameter is absent.
     */
    private static final String[] MEDIA_TYPES = {"CD", "DVD", "USB", "SD", "CF", "MMC"};
    private static final String[] COMPRESSIONS = {"AsIs", "Uncompressed", "JPEG", "JP2K"};

    /**
     * dicommedia.jsp: the studies (study=&lt;uid&gt;), series (series=&lt;study&gt;/&lt;series&gt;) and
     * objects (object=&lt;study&gt;/&lt;sop&gt;) to put on a media, the media's settings, and start=1
     * to start the session.
     */
    static void dicomMedia(IMSession session, HttpServletResponse response) throws Exception
    {
        IMRequest r = session.imRequest;
        // A TreeMap keeps the form's list in study uid order. subSet creates each entry on first
        // use, so a study can gain series and objects from several parameters.
        TreeMap<String, StudySubSet> studies = new TreeMap<String, StudySubSet>();
        for (String uid : values(r, "study"))
        {
            subSet(studies, uid).setEntireStudy();
        }
        for (String part : values(r, "series"))
        {
            // Only a value with '/' after its first character is taken. "1.2.3/4.5" gives study
            // "1.2.3" and series "4.5", and only the first '/' splits. A value with no slash, or
            // one starting with a slash, is skipped.
            int i = part.indexOf('/');
            if (i > 0)
            {
                subSet(studies, part.substring(0, i)).getSeries().add(part.substring(i + 1));
            }
        }
        for (String part : values(r, "object"))
        {
            int i = part.indexOf('/');
            if (i > 0)
            {
                subSet(studies, part.substring(0, i)).getObjects().add(part.substring(i + 1));
            }
        }
        String mediaType = value(r, "mediaType", "CD");
        String compression = value(r, "compression", "AsIs");
        boolean addViewer = "true".equals(r.getVal("addViewer"));
        // AUTO stays when includeReports is absent or names no constant exactly.
        DicomMediaSession.IncludeReports includeReports = DicomMediaSession.IncludeReports.AUTO;
        for (DicomMediaSession.IncludeReports ir : DicomMediaSession.IncludeReports.values())
        {
            if (ir.name().equals(r.getVal("includeReports")))
            {
                includeReports = ir;
            }
        }
        // An empty string means "not given"; the creator setters below run only for non-empty
        // values.
        String profileUser = value(r, "profileUser", "");
        String coercion = value(r, "coercion", "");

        Vector<String> msgs = new Vector<String>();
        // The check runs before any output, and each message it adds is shown as an error above
        // the rest of the page.
        DicomMediaCreator.check(studies, msgs);
        PrintWriter out = session.out;
        String title = Helper.htmlEncode(LocalizedMessage.getSimpleMessage("MEDIA_TITLE"));
        out.println("<HTML><HEAD><TITLE>" + title + "</TITLE></HEAD><BODY><H1>" + title + "</H1>");
        for (String msg : msgs)
        {
            out.println("<P class=error>" + Helper.htmlEncode(msg) + "</P>");
        }
        // With no studies, the page ends without a form and nothing is started.
        if (studies.isEmpty())
        {
            out.println("<P>" + message("MEDIA_NOSTUDIES") + "</P></BODY></HTML>");
            return;
        }
        // start=1 comes from the hidden field of the form below. A first request therefore shows
        // the form, and submitting it starts the session.
        if ("1".equals(r.getVal("start")))
        {
            DicomMediaCreator creator = new DicomMediaCreator(session.regID, studies, mediaType, compression, addViewer, includeReports);
            if (profileUser.length() > 0)
            {
                creator.setProfileUser(profileUser);
            }
            if (coercion.length() > 0)
            {
                creator.setCoercionRules(coercion);
            }
            creator.start();
            String id = Helper.htmlEncode(creator.getId());
            // The link to the status page carries the creator's id, encoded for the attribute.
            out.println("<P>" + message("MEDIA_STARTED") + " <A href=\"dicommediastatus.jsp?session=" + id + "\">" + id
                        + "</A></P></BODY></HTML>");
            return;
        }
        out.println("<FORM method=post action=\"dicommedia.jsp\"><INPUT type=hidden name=start value=1><UL>");
        for (String uid : studies.keySet())
        {
            StudySubSet subSet = studies.get(uid);
            String study = Helper.htmlEncode(uid);
            out.print("<LI>" + study);
            // Hidden fields use the same study, study/series and study/object shapes parsed above,
            // so posting the form rebuilds the same map.
            if (subSet.includeEntireStudy())
            {
                out.print("<INPUT type=hidden name=study value=\"" + study + "\">");
            }
            for (String series : subSet.getSeries())
            {
                out.print(" " + message("MEDIA_SERIES") + " " + Helper.htmlEncode(series)
                          + "<INPUT type=hidden name=series value=\"" + study + "/" + Helper.htmlEncode(series) + "\">");
            }
            for (String object : subSet.getObjects())
            {
                out.print(" " + message("MEDIA_OBJECT") + " " + Helper.htmlEncode(object)
                          + "<INPUT type=hidden name=object value=\"" + study + "/" + Helper.htmlEncode(object) + "\">");
            }
            out.println("</LI>");
        }
        out.println("</UL><TABLE>");
        out.println(select("mediaType", MEDIA_TYPES, mediaType));
        out.println(select("compression", COMPRESSIONS, compression));
        // These literals must equal IncludeReports constant names for the loop above to select
        // them; any other value falls back to AUTO.
        out.println(select("includeReports", new String[] {"AUTO", "TRUE", "FALSE"}, includeReports.name()));
        // A checked box posts "true", which is the only value that sets addViewer.
        out.println("<TR><TD>" + message("MEDIA_ADDVIEWER") + "</TD><TD><INPUT type=checkbox name=addViewer value=true"
                    + (addViewer ? " checked" : "") + "></TD></TR>");
        out.println("<TR><TD>" + message("MEDIA_PROFILEUSER") + "</TD><TD><INPUT name=profileUser value=\""
                    + Helper.htmlEncode(profileUser) + "\"></TD></TR>");
        out.println("<TR><TD>" + message("MEDIA_COERCION") + "</TD><TD><TEXTAREA name=coercion rows=4 cols=40>"
                    + Helper.htmlEncode(coercion) + "</TEXTAREA></TD></TR>");
        out.println("</TABLE><INPUT type=submit value=\"" + message("MEDIA_START") + "\"></FORM></BODY></HTML>");
    }

    /**
     * dicommediastatus.jsp?session=&lt;id&gt;: whether the studies are being collected, the image is
     * being made, is done (with its name) or failed.
     */
    static void dicomMediaStatus(IMSession session, HttpServletResponse response)
    {
        String id = session.imRequest.getVal("session");
        String text;
        // An ERROR collect status wins; otherwise the marker files decide.
        if (DicomMediaCreator.rmiGetCollectStatus(null, id) == DicomMediaSession.Status.ERROR)
        {
            text = message("MEDIA_FAILED");
        }
        else
        {
            File dir = new File(DicomMediaSession.MEDIA_TEMP_DIR, "mediasession_" + id);
            // A null read is treated as "image not finished". collect.done then separates creating
            // from collecting.
            String done = Helper.readTextFile(new File(dir, "cdimage.done").getPath());
            if (done == null)
            {
                text = message(new File(dir, "collect.done").exists() ? "MEDIA_CREATING" : "MEDIA_COLLECTING");
            }
            else if ("DONE".equals(done.trim()))
            {
                IMProperties params = new IMProperties();
                params.recRead(new File(dir, "sessionparams").getPath());
                text = message("MEDIA_COMPLETED") + " " + Helper.htmlEncode("cdimage." + params.getProperty("Extension"));
            }
            else
            {
                text = Helper.htmlEncode(done.trim());
            }
        }
        String title = message("MEDIA_STATUS");
        session.out.println("<HTML><HEAD><TITLE>" + title + "</TITLE></HEAD><BODY><H1>" + title + "</H1><P>" + text + "</P></BODY></HTML>");
    }

    private static String message(String key)
    {
        return Helper.htmlEncode(LocalizedMessage.getSimpleMessage(key));
    }

    private static String[] values(IMRequest r, String name)
    {
        // An absent parameter gives an empty array, so the loops in dicomMedia simply do nothing.
        return r.getVals(name) == null ? new String[0] : r.getVals(name);
    }

    private static String value(IMRequest r, String name, String defValue)
    {
        String v = r.getVal(name);
        // An empty value counts as absent and gets the default.
        return v == null || v.length() == 0 ? defValue : v;
    }

    /**
     * New entries start as StudySubSet(false); dicomMedia calls setEntireStudy when a study=
     * parameter names the uid.
     */
    private static StudySubSet subSet(TreeMap<String, StudySubSet> studies, String uid)
    {
        if (!studies.containsKey(uid))
        {
            studies.put(uid, new StudySubSet(false));
        }
        return studies.get(uid);
    }

    /** A row of the form: the label (message MEDIA_&lt;NAME&gt;) and a choice of values. */
    private static String select(String name, String[] options, String selected)
    {
        // The label key is "MEDIA_" plus the upper-cased name, e.g. "mediaType" gives
        // "MEDIA_MEDIATYPE". Options are matched exactly; when none matches, the browser shows the
        // first.
        StringBuilder sb = new StringBuilder("<TR><TD>" + message("MEDIA_" + name.toUpperCase()) + "</TD><TD><SELECT name=" + name + ">");
        for (String o : options)
        {
            sb.append("<OPTION").append(o.equals(selected) ? " selected" : "").append(">").append(o).append("</OPTION>");
        }
        return sb.append("</SELECT></TD></TR>").toString();
    }
}
