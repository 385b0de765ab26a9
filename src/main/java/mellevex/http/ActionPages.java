/*
 * Serves the pages of the users' action lists, which IMServlet registers by path. Both entry
 * points build a UserList limited by the session's rights. listAction then takes one action from
 * it and loads it for the user and the list. Finally it either runs the action on the posted
 * studies, or saves the posted parameters and writes the form again.
 */
package mellevex.http;

import mellevex.actions.DcAction;
import mellevex.actions.UserList;
import mellevex.imsession.IMSession;
import mellevex.imtables.UserListFieldManager;
import mellevex.tables.FieldManager;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import javax.servlet.http.HttpServletResponse;

/**
 * The pages of the users' lists: the list of lists with a column per action the user's rights
 * allow, and listaction.jsp, the form of an action of a list (cList, cAction), which saves it
 * (cSave=true) or runs it on studies (cRun=true, cStudy).
 */
public class ActionPages
{
    static FieldManager userLists(IMSession session)
    {
        UserList ulm = new UserList();
        ulm.setListUserRights(session.regRights);
        return new UserListFieldManager(session, ulm);
    }

    static void listAction(IMSession session, HttpServletResponse response) throws Exception
    {
        UserList ulm = new UserList();
        ulm.setListUserRights(session.regRights);
        DcAction action = ulm.getAction(session.imRequest.getVal("cAction"));
        // When getAction resolves no action for cAction, the page ends with the 403 refusal.
        if (action == null)
        {
            IMServlet.refuse(session.out, response, "LISTACTION_REFUSED");
            return;
        }
        String list = session.imRequest.getVal("cList");
        // Loaded for this user and list before anything is run, saved or printed.
        action.load(session.regID, list);
        String title = Helper.htmlEncode(action.getName() + ": " + list);
        session.out.println("<HTML><HEAD><TITLE>" + title + "</TITLE>");
        if ("true".equals(session.imRequest.getVal("cRun")))
        {
            session.out.println("</HEAD><BODY><H1>" + title + "</H1>");
            DcAction.InitStatus status = action.initRun();
            // A failed init prints the message LISTACTION_<status> and, through the loop
            // condition, runs the action on no study.
            if (status != DcAction.InitStatus.OK)
            {
                session.out.println("<P>" + LocalizedMessage.getSimpleMessage("LISTACTION_" + status) + "</P>");
            }
            String[] studies = session.imRequest.getVals("cStudy");
            // Each study gets its own line, OK or failed; without cStudy values nothing runs.
            for (int i = 0; status == DcAction.InitStatus.OK && studies != null && i < studies.length; i++)
            {
                boolean done = action.runActionOnStudy(session, studies[i]);
                session.out.println("<P>" + Helper.htmlEncode(studies[i]) + ": "
                        + LocalizedMessage.getSimpleMessage(done ? "LISTACTION_STUDY_OK" : "LISTACTION_STUDY_FAILED") + "</P>");
            }
            session.out.println("</BODY></HTML>");
            return;
        }
        // The form written below always posts cSave=true, so each submit saves before the form is
        // shown again.
        if ("true".equals(session.imRequest.getVal("cSave")))
        {
            action.save(session);
        }
        // Written while HEAD is still open; the Save button submits only through doSubmit, which
        // this method does not write itself.
        action.printScripts(session);
        session.out.println("</HEAD><BODY><H1>" + title + "</H1><FORM method=POST action=\"listaction.jsp\">");
        session.out.println("<INPUT type=hidden name=cList value=\"" + Helper.htmlEncode(list) + "\">");
        session.out.println("<INPUT type=hidden name=cAction value=\"" + action.getFID() + "\">");
        session.out.println("<INPUT type=hidden name=cSave value=true><TABLE>");
        action.printParamInput(session);
        session.out.println("</TABLE><INPUT type=button value=\"" + LocalizedMessage.getSimpleMessage("LISTACTION_SAVE")
                + "\" onclick=\"doSubmit()\"></FORM></BODY></HTML>");
    }
}
