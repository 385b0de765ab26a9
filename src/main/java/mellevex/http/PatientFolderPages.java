/*
 * Serves pages for one study named by cStudy. patientFolder renders the patientfolder layout over
 * a PatientFolderDataSource, or with cRemote returns the timeline cells of remote studies as JSON.
 * note adds a note, offers a form for a new one, or shows one note. reportInterpretation returns a
 * report part's text, and attachment streams a file from the study's data location once the
 * objects table lists it as an attachment. Requests that find nothing get a 404 from notFound.
 */
package mellevex.http;

import mellevex.dcprocessing.StudyNotes;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.Layout;
import mellevex.layout.TimeLine;
import mellevex.layout.TlCellDesc;
import mellevex.layout.datasource.PatientFolderDataSource;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.macro.Macro;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.number.IMTypeATNM;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

/**
 * The patient folder pages: a study's patient folder through the layout patientfolder.xml, the
 * study's notes, the texts of its report parts and its attachment files.
 */
class PatientFolderPages
{
    /**
     * patientfolder.jsp?cStudy=uid: the folder of the study's patient; &amp;cRemote=true gives the
     * timeline cells of the patient's studies on the other devices as JSON.
     */
    static void patientFolder(IMSession session, HttpServletResponse response) throws Exception
    {
        String uid = session.imRequest.getVal("cStudy");
        PatientFolderDataSource source = new PatientFolderDataSource(session, uid);
        Layout layout = Layout.load("patientfolder");
        // The JSON branch returns before sourceStudy is set and before the layout is checked or
        // initialised. It uses only the layout's first TimeLine part.
        if ("true".equals(session.imRequest.getVal("cRemote")))
        {
            response.setContentType("application/json; charset=UTF-8");
            source.useRemoteStudies();
            StringJoiner json = new StringJoiner(",", "[", "]");
            for (TlCellDesc cell : ((TimeLine) layout.getFirstPart(TimeLine.class)).getCells(source).values())
            {
                json.add(cell.toJSON());
            }
            session.out.print(json);
            return;
        }
        // Set only on the HTML path, before rendering.
        session.sessionVariables.setProperty("sourceStudy", uid);
        layout.check();
        layout.init();
        head(session, uid);
        session.out.println(layout.getNonXmlEditingHtml("100%", Macro.PRINTING, source, null));
        session.out.println("</BODY></HTML>");
    }

    /**
     * Unlike the layout pages' head, this one adds the patient folder stylesheet and script.
     */
    private static void head(IMSession session, String title)
    {
        session.out.println("<HTML><HEAD><TITLE>" + Helper.htmlEncode(title) + "</TITLE>"
                            + "<LINK rel=stylesheet href=\"/scripts/patientfolder.css\"><SCRIPT src=\"/scripts/layout.js\"></SCRIPT>"
                            + "<SCRIPT src=\"/scripts/patientfolder.js\"></SCRIPT></HEAD><BODY>");
    }

    /**
     * The status is set before any body is written.
     */
    private static void notFound(IMSession session, HttpServletResponse response)
    {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        session.out.println("<HTML><BODY><P>Not found</P></BODY></HTML>");
    }

    /**
     * note.jsp?cStudy=uid&amp;cNote=id: a note of the study; cNote=new: a form for a new one.
     * Posting a text cText adds it; an empty one is refused.
     */
    static void note(IMSession session, HttpServletResponse response) throws Exception
    {
        IMRequest rq = session.imRequest;
        String uid = rq.getVal("cStudy");
        String text = rq.getVal("cText");
        // Any non-blank cText adds a note, whatever cNote says. The reply reloads the parent page
        // when shown in a frame.
        if (text != null && text.trim().length() > 0)
        {
            StudyNotes.add(uid, session.regID, session.regID, text);
            head(session, uid);
            session.out.println("<P>" + LocalizedMessage.getSimpleMessage("NOTE_ADDED")
                                + "</P><SCRIPT>if (parent != window) parent.location.reload();</SCRIPT></BODY></HTML>");
            return;
        }
        if ("new".equals(rq.getVal("cNote")))
        {
            head(session, uid);
            // Here text is non-null only when a blank text was posted, so the error appears above
            // a fresh form.
            if (text != null)
            {
                session.out.println("<P class=error>" + LocalizedMessage.getSimpleMessage("NOTE_EMPTY") + "</P>");
            }
            session.out.println("<FORM method=post><TEXTAREA name=cText rows=8 cols=60></TEXTAREA><BR><INPUT type=submit value=\""
                                + LocalizedMessage.getSimpleMessage("PATIENTFOLDER_ADD_NOTE") + "\"></FORM></BODY></HTML>");
            return;
        }
        for (StudyNotes.Note note : StudyNotes.getNotes(uid))
        {
            // cNote is compared with the note id as a string; an absent or unknown cNote falls
            // through to a 404.
            if (String.valueOf(note.getId()).equals(rq.getVal("cNote")))
            {
                long time = note.getTimestamp().getTime();
                head(session, uid);
                session.out.println("<P class=date>" + ((IMTypeDA_TM) IMType.getTypeFor("DA_TM")).displayTextFromTypes(
                                    Helper.longToDate(time), Helper.longToTime(time)) + " " + Helper.htmlEncode(note.getUserId())
                                    + "</P><P>" + Helper.htmlEncode(note.getText(), true, false) + "</P></BODY></HTML>");
                return;
            }
        }
        notFound(session, response);
    }

    /**
     * reportInterpretation?cStudy=uid&amp;cIndex=i: the text of the study's report part i, of
     * its external report -i-1 when negative.
     */
    static void reportInterpretation(IMSession session, HttpServletResponse response) throws Exception
    {
        String index = session.imRequest.getVal("cIndex");
        ReportDataSource.DicomReportParts parts = ReportDataSource.parseDRP(null, session.imRequest.getVal("cStudy"));
        // At most nine digits always fit an int. Anything else becomes Integer.MAX_VALUE, which
        // fails the size check and gives a 404. For example, cIndex=-1 gives external 0, and
        // cIndex=2 gives interpretation 2.
        int i = index != null && index.matches("-?\\d{1,9}") ? Integer.parseInt(index) : Integer.MAX_VALUE;
        Vector<Properties> list = i < 0 ? parts.m_externals : parts.m_interpretations;
        i = i < 0 ? -i - 1 : i;
        // A part without a "text" property also gives a 404.
        String text = i < list.size() ? list.get(i).getProperty("text") : null;
        if (text == null)
        {
            notFound(session, response);
            return;
        }
        response.setContentType("text/plain; charset=UTF-8");
        session.out.print(text);
    }

    /**
     * schedulerAttachment, pacsImageAttachment, pacsPdfAttachment ?cStudy=uid&amp;url=file: the
     * attachment file of the study's folder.
     */
    static void attachment(IMSession session, HttpServletResponse response) throws Exception
    {
        String uid = session.imRequest.getVal("cStudy");
        String url = session.imRequest.getVal("url");
        boolean attached;
        // The file name must be listed for this study and satisfy the attachment clause; uid and
        // url are bound as parameters.
        try (PreparedStatement st = IMEnv.getDB().prepareStatement("select FNAME from " + IMEnvBase.getEnv("OBJECTTBL")
                + " where STYIUID=? and FNAME=? and " + IMTypeATNM.isAttachmentClause()))
        {
            st.setString(1, uid);
            st.setString(2, url);
            attached = st.executeQuery().next();
        }
        // Both the database row and a regular file under the study's DATA location are required
        // before anything is sent.
        File file = new File(RepositoryHandler.createLocation(RepositoryHandler.DATA, uid, false), String.valueOf(url));
        if (!attached || !file.isFile())
        {
            notFound(session, response);
            return;
        }
        // The type is guessed from the file name's extension, falling back to
        // application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(url);
        response.setContentType(type == null ? "application/octet-stream" : type);
        // The bytes go to the response's output stream, not to session.out.
        Files.copy(file.toPath(), response.getOutputStream());
    }
}
