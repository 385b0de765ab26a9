package mellevex.actions;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

/**
 * An action of a user's list: its settings, kept for each user and list in the IMPB file
 * USERS_DATA/&lt;user&gt;/&lt;list&gt;.&lt;extension&gt;, the form that changes them, and its run on
 * the list's studies.
 */
public abstract class DcAction
{
   public enum InitStatus {OK, SKIP, FAILED}

   protected IMProperties m_prop = new IMProperties();
   protected Syslog m_infolog = new Syslog(getClass().getSimpleName(), 0, IMEnvBase.getEnv("LOG_FACILITY"));
   protected String m_user;
   protected String m_list;

   /** Scripts the form needs in the page's head. */
   public void printScripts(IMSession session) throws IOException
   {
   }

   /** The rows of the form that show and change the settings. */
   public abstract void printParamInput(IMSession session) throws IOException;

   /** Takes the form's values into the settings. */
   public abstract void processParamInput(Map<String, String[]> varMap, IMSession session);

   public abstract String getExtension();

   public abstract String getName();

   /** The rights letters a user needs, every one of them, to use the action. */
   public abstract String getReqRights();

   /** The column of the action in the users' lists table. */
   public abstract String getFID();

   /** Prepares a run; OK when studies can be run. */
   public InitStatus initRun() throws Exception
   {
      return InitStatus.OK;
   }

   /** Runs the action on one study; false when it failed. */
   public abstract boolean runActionOnStudy(IMSession session, String study) throws IOException;

   /** Reads the settings of the action of a user's list; a list without them has none. */
   public void load(String user, String list)
   {
      m_user = user;
      m_list = list;
      m_prop.clear();
      m_prop.recRead(getFile());
   }

   /** Takes the request's form values, writes the settings and marks the action in the list's row. */
   public void save(IMSession session) throws SQLException
   {
      processParamInput(session.imRequest.getParameters(), session);
      m_prop.recWrite(getFile());
      try (PreparedStatement st = IMEnv.getDB().prepareStatement(
              "update UsersLists set " + getFID() + "='yes' where LUSR=? and LLST=?"))
      {
         st.setString(1, m_user);
         st.setString(2, m_list);
         st.executeUpdate();
      }
   }

   private String getFile()
   {
      return IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/" + m_list + "." + getExtension();
   }
}
