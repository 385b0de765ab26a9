/*
 * Routes every request by its path. Resources below the script and art folders are copied from the
 * classpath under /web, and /rmi goes to RMISubstitute. Every other path needs a session with a
 * signed-in user. For such a user, a path registered with page() runs its handler, which writes
 * the whole answer. A path registered with list() gets a table page built from its field manager
 * and title key. Both registries are filled once in the static block, and any exception from a
 * page is logged and answered with status 500.
 */
package mellevex.http;

import mellevex.imsession.IMSession;
import mellevex.imtables.SystemMessageFieldManager;
import mellevex.imtables.TasksFieldManager;
import mellevex.imtables.UserFilterListFieldManager;
import mellevex.imtables.UserFolderFieldManager;
import mellevex.tables.FieldManager;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The one servlet: serves the pages' scripts and images below /scripts/, and each page, by its
 * path, to a signed-in user. Other requests get a plain refusal page.
 */
public class IMServlet extends HttpServlet
{
    static final long serialVersionUID = 0L;

    /** The list pages: path, title key and the field manager of the table shown. */
    private static final Map<String, Function<IMSession, FieldManager>> LISTS = new HashMap<>();
    /**
     * Filled together with LISTS by list(), keyed by the same path.
     */
    private static final Map<String, String> TITLES = new HashMap<>();

    /** A page other than a list: writes its whole answer for a signed-in user. */
    public interface Page
    {
        void serve(IMSession session, HttpServletResponse response) throws Exception;
    }

    /** The other pages, by path, registered in the static block. */
    private static final Map<String, Page> PAGES = new HashMap<>();

    /**
     * Paths are registered once at class load; a second registration of the same path would
     * replace the first.
     */
    static
    {
        // The tasks list's field manager gets the type parameter, or Task when it is absent.
        list("/cases/tasks.jsp", "PAGE_TASKS", s -> new TasksFieldManager(
                s.imRequest.getVal("type") == null ? "Task" : s.imRequest.getVal("type")));
        list("/cases/systemmessages.jsp", "PAGE_SYSTEMMESSAGES", s -> new SystemMessageFieldManager());
        list("/cases/filterlists.jsp", "PAGE_FILTERLISTS", s -> new UserFilterListFieldManager());
        list("/cases/folders.jsp", "PAGE_FOLDERS", s -> new UserFolderFieldManager());
        page("/cases/getuserconfig.jsp", ViewerPages::getUserConfig);
        page("/cases/getuserprofile.jsp", ViewerPages::getUserProfile);
        page("/cases/setuserprofile.jsp", ViewerPages::setUserProfile);
        page("/cases/copyprofile.jsp", ViewerPages::copyProfile);
        list("/cases/userlists.jsp", "PAGE_USERLISTS", ActionPages::userLists);
        page("/cases/listaction.jsp", ActionPages::listAction);
        page("/cases/edit.jsp", LayoutPages::edit);
        page("/cases/layoutedit.jsp", LayoutPages::layoutEdit);
        page("/cases/range.jsp", LayoutPages::range);
        page("/cases/logs.jsp", LogsPages::logs);
        page("/cases/collectedlogs.jsp", LogsPages::collectedLogs);
        page("/cases/dicommedia.jsp", MediaPages::dicomMedia);
        page("/cases/dicommediastatus.jsp", MediaPages::dicomMediaStatus);
        page("/cases/report.jsp", ReportPages::report);
        page("/cases/cannedReport.jsp", ReportPages::cannedReport);
        page("/cases/patientfolder.jsp", PatientFolderPages::patientFolder);
        page("/cases/note.jsp", PatientFolderPages::note);
        // Paths outside /cases/ are served the same way; the three attachment paths share one
        // handler.
        page("/reportInterpretation", PatientFolderPages::reportInterpretation);
        page("/schedulerAttachment", PatientFolderPages::attachment);
        page("/pacsImageAttachment", PatientFolderPages::attachment);
        page("/pacsPdfAttachment", PatientFolderPages::attachment);
        page("/cases/priors.jsp", PriorPages::priors);
        page("/cases/deleteReport.jsp", DeleteReportPages::deleteReport);
    }

    /** The refusal page (403) with the message of the key. */
    static void refuse(PrintWriter out, HttpServletResponse response, String key)
    {
        // Only the status is set here; the body goes through the page's writer, so the caller must
        // return afterwards and write nothing more.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        out.println("<HTML><BODY><P>" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(key)) + "</P></BODY></HTML>");
    }

    static void page(String path, Page page)
    {
        PAGES.put(path, page);
    }

    private static void list(String path, String title, Function<IMSession, FieldManager> manager)
    {
        LISTS.put(path, manager);
        TITLES.put(path, title);
    }

    /** A whole list page: its title (a message key) and the table. */
    static void printTablePage(IMSession session, String titleKey, TableDescriptor td)
    {
        String title = Helper.htmlEncode(LocalizedMessage.getSimpleMessage(titleKey));
        session.out.println("<HTML><HEAD><TITLE>" + title + "</TITLE>"
                            + "<LINK rel=stylesheet href=\"/scripts/list.css\">"
                            + "<SCRIPT src=\"/scripts/imfilter.js\"></SCRIPT></HEAD><BODY><H1>" + title + "</H1>");
        td.print(session);
        session.out.println("</BODY></HTML>");
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // POST is handled exactly as GET, so forms may use either method.
        doGet(request, response);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // getPathInfo is null when the servlet is mapped to the exact path, and then the servlet
        // path is the page's path.
        String path = request.getPathInfo() == null ? request.getServletPath() : request.getPathInfo();
        // A path containing .. is not read from the resources but goes on to the page lookup,
        // where it ends with the refusal or a 404.
        if ((path.startsWith("/scripts/") || path.startsWith("/art/") || path.startsWith("/cases/art/") || path.startsWith("/imadmin/art/")) && !path.contains(".."))
        {
            try (InputStream in = IMServlet.class.getResourceAsStream("/web" + path))
            {
                if (in == null)
                {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                // Any extension other than js, svg, png and gif is sent as text/css.
                response.setContentType(path.endsWith(".js") ? "text/javascript"
                                        : path.endsWith(".svg") ? "image/svg+xml" : path.endsWith(".png") ? "image/png"
                                        : path.endsWith(".gif") ? "image/gif" : "text/css");
                in.transferTo(response.getOutputStream());
            }
            return;
        }
        // Answered before a session is made, so this path has no sign-in check here.
        if ("/rmi".equals(path))
        {
            RMISubstitute.serve(request, response);
            return;
        }
        // The charset is set before the writer is first taken, which the servlet API needs for the
        // writer to encode in UTF-8.
        response.setContentType("text/html; charset=UTF-8");
        // The response's writer is taken at the first text written, so that a page may answer bytes instead.
        PrintWriter out = new PrintWriter(new Writer()
        {
            public void write(char[] chars, int off, int len) throws IOException
            {
                response.getWriter().write(chars, off, len);
            }

            public void flush() throws IOException
            {
                response.getWriter().flush();
            }

            // Closing out leaves the response's writer open.
            public void close()
            {
            }
        });
        try
        {
            IMSession session = new IMSession(request, out);
            IMSession.setSession(session);
            // A request without a signed-in user gets the refusal page, even for paths that are
            // not registered.
            if (session.regID == null)
            {
                refuse(out, response, "SESSION_REFUSED");
                return;
            }
            // Page handlers are looked up before list pages; a path found in neither gets a 404.
            if (PAGES.containsKey(path))
            {
                PAGES.get(path).serve(session, response);
                return;
            }
            if (!LISTS.containsKey(path))
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            TableDescriptor td = new TableDescriptor();
            td.setFieldManager(LISTS.get(path).apply(session));
            printTablePage(session, TITLES.get(path), td);
        }
        catch (Exception e)
        {
            Helper.ERRORLOG("IMServlet", path + ": " + Helper.throwable2String(e));
            // When the page has already written enough to commit the response, the 500 status
            // cannot take effect and the error paragraph is appended to what was sent.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            out.println("<P>" + Helper.htmlEncode(e.toString()) + "</P>");
        }
    }
}
