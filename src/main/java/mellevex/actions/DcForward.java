/*
 * Sets up and runs a forward action that sends each new study to a chosen set of target devices.
 * printScripts and printParamInput write the HTML form and its client-side check to the session.
 * processParamInput turns the posted fields back into the TARGET, NOUPDATES, REPORTONLY and
 * PREFETCHLITE properties. initRun reads those properties into fields, and runActionOnStudy then
 * uses those fields. initRun therefore has to run before runActionOnStudy, because m_devices is
 * null until initRun sets it.
 */
package mellevex.actions;

import mellevex.dcprocessing.StudyForwarder;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * DcForward is a implementation of action "FORWARD"
 */
public class DcForward extends DcAction
{
   /**
    * Set by initRun and read by runActionOnStudy, so initRun must run before any study is forwarded.
    */
   boolean m_sendUpdates;
   /**
    * m_rules stays null unless REPORTONLY is "yes", in which case it holds the single rule
    * "report". m_devices holds only the target IDs that passed the type check in initRun.
    */
   Vector<String> m_rules, m_devices;

   @Override
   public void printScripts(IMSession session) throws IOException
   {
      super.printScripts(session);
      session.out.println("<SCRIPT>");
      session.out.println("function doSubmit() {");
      session.out.println("form = document.forms[0];");
      // A multi-select with nothing chosen has selectedIndex -1, so the alert blocks submission
      // until at least one target is picked.
      session.out.print("if( form.elements[ \"cTarget\" ].selectedIndex == -1 )");
      session.out.println(" {alert( \"" + LocalizedMessage.getSimpleMessage("ACTIONS_FORWARD_NEED_TARGET") + ".\" ); ");
      session.out.println("} else { form.submit(); }");
      session.out.println("}");
      session.out.println("</SCRIPT>\n");
   }

   @Override
   public void printParamInput(IMSession session) throws IOException // createParamInput
   {
      // If the self-device lookup throws, the error is logged and dbOnly stays false, so the full
      // target list and the extra checkboxes are shown.
      boolean dbOnly = false;
      try
      {
         dbOnly = (DotcomConfig.selfDevice().isDbOnly());
      } catch (IMException e)
      {
         Helper.ERRORLOG("DcForward.createParamInput", e.getMessage());
      }
      // Padding with spaces lets IDs match as whole words. For TARGET "A B" the list is " A B ",
      // so " A " is found but an ID "AB" searched as " AB " is not.
      String targetList = " " + m_prop.getProperty("TARGET", "") + " ";
      // get all targets from DB and list them, select those set in current action
      session.out.println("<TR class=BgShadow>");
      session.out.println("<TD align=right>" + LocalizedMessage.getSimpleMessage("ACTIONS_FORWARD_TARGETS") + ":</TD><TD>" +
              "<SELECT multiple size=3 name=cTarget>");
      // fill with targets from table and mark selected
      String query = null;
      try (Statement stmt = IMEnv.getDB().createStatement())
      {
         // In dbOnly mode only types W and V are listed. Otherwise type H is excluded, and type D
         // is kept only when joined to service StrP. A type D target with no service row has a
         // null SERVICE, so it fails that test. The left join can give several rows per ID, hence
         // distinct.
         query = "SELECT distinct ID FROM " + IMEnvBase.getEnv("TARGETTBL")
                 + " left join " + IMEnvBase.getEnv("DEVSERVTBL")
                 + " ON ID=DEVICE WHERE "
                 + (dbOnly ? "TYPE='W' OR TYPE='V'" : "TYPE<>'H' AND (TYPE<>'D' OR SERVICE='StrP')")
                 + " order by ID";
         ResultSet rset = stmt.executeQuery(query);
         while (rset.next())
         {
            String id = rset.getString("ID");
            String htmlId = Helper.htmlEncode(id);
            // The option has no value attribute, so the browser submits its text, which is the
            // decoded ID.
            String sel = targetList.indexOf(" " + id + " ") == -1 ? "" : " SELECTED"; // selected ?
            session.out.println("<OPTION " + sel + ">" + htmlId + "</OPTION>");
         }
      } catch (Throwable th)
      {
         // Any failure, SQL or otherwise, becomes an unchecked exception carrying the query text.
         throw new RuntimeException(query + " caused: " + Helper.toString(th));
      }
      session.out.println("</SELECT></TD></TR>");

      // These checkboxes are not rendered in dbOnly mode. On submit, processParamInput then sees
      // neither field, so it sets NOUPDATES to yes and removes REPORTONLY.
      if (!dbOnly)
      {
         // Updates default to checked; only an explicit NOUPDATES of "yes" clears the box.
         boolean doupds = !"yes".equals(m_prop.getProperty("NOUPDATES"));
         boolean rptonly = "yes".equals(m_prop.getProperty("REPORTONLY"));

         session.out.print("<TR class=BgShadow>");
         session.out.print("<TD align=right>" + LocalizedMessage.getSimpleMessage("ACTIONS_FORWARD_UPDATES") + ":</TD>");
         session.out.print("<TD><INPUT type=\"checkbox\" value=\"yes\" name=\"cUpdate\"" + (doupds ? " checked" : "") + ">");
         session.out.println("</TD></TR>");

         session.out.print("<TR class=BgShadow>\n");
         session.out.print("<TD align=right>" + LocalizedMessage.getSimpleMessage("ACTIONS_FORWARD_REPORT_ONLY") + ":</TD>");
         session.out.print("<TD><INPUT type=\"checkbox\" value=\"yes\" name=\"cReportOnly\"" + (rptonly ? " checked" : "") + ">");
         session.out.println("</TD></TR>");
      }
      boolean prelight = m_prop.getProperty("PREFETCHLITE", "").equals("yes");
      session.out.print("<TR class=BgShadow>");
      session.out.print("<TD align=right>" + LocalizedMessage.getSimpleMessage("ACTIONS_FORWARD_THUMBNAILS_ONLY") + "</TD>");
      session.out.print("<TD><INPUT type=\"checkbox\" value=\"yes\" name=\"cPrefetchLite\"" + (prelight ? " checked" : "") + ">");
      session.out.println("</TD></TR>");

   }

   @Override
   public void processParamInput(Map<String, String[]> varMap, IMSession session)
   {
      String[] targs = varMap.get("cTarget");
      if (targs != null && targs.length != 0)
      {
         // Targets are joined with single spaces. For {"A","B"} the buffer is " A B" and
         // substring(1) stores "A B". If nothing was posted, TARGET keeps its previous value.
         StringBuffer sb = new StringBuffer();
         for (int i = 0; i < targs.length; i++)
         {
            sb.append(' ').append(targs[i]);
         }
         m_prop.setProperty("TARGET", sb.substring(1));
      }

      // handle "UPDATE" check-input
      String[] updates = varMap.get("cUpdate");
      // Unchecked checkboxes are not posted, so a missing or empty cUpdate means updates are off.
      // This is stored as the inverted flag NOUPDATES=yes, which initRun reads.
      if (updates == null || updates.length == 0 ||
              updates[0] == null || "".equals(updates[0]))
         m_prop.setProperty("NOUPDATES", "yes");
      else
         m_prop.remove("NOUPDATES");

      String[] report = varMap.get("cReportOnly");
      if (report != null && report.length > 0)
         m_prop.setProperty("REPORTONLY", "yes");
      else
         m_prop.remove("REPORTONLY");

      // update config of "Prefetch-lite" (Thumbnails only)
      String[] preLite = varMap.get("cPrefetchLite");
      if (preLite != null && preLite.length > 0)
         m_prop.setProperty("PREFETCHLITE", "yes");
      else
         m_prop.remove("PREFETCHLITE");
   }

   @Override
   public String getExtension()
   {
      return "fwd";
   }

   @Override
   public String getName()
   {
      return "Forward";
   }

   @Override
   public String getReqRights()
   {
      return "F";
   }

   // returns InitStatus.OK if all the required environment is ready, InitStatus.SKIP if only
   // dbOnly/viewer targets were found, otherwise InitStatus.FAILED
   // this method should be overridden if the run action requires an initialization
   @Override
   public InitStatus initRun() throws Exception
   {
      // Fields are reset at the start of every run so values from an earlier run cannot leak into
      // this one.
      m_sendUpdates = false;
      m_rules = null;
      m_devices = null;
      // A missing NOUPDATES property counts as "send updates".
      m_sendUpdates = !m_prop.getProperty("NOUPDATES", "").equals("yes"); // whether to send update-s of studies

      // 'report' only if REPORTONLY is true
      if ("yes".equals(m_prop.getProperty("REPORTONLY")))
      {
         m_rules = new Vector<>();
         m_rules.add("report");
      }

      String targ = m_prop.getProperty("TARGET", "");  // who to send to
      m_devices = new Vector<>();
      boolean skipped = false;
      try
      {
         StringTokenizer tk = new StringTokenizer(targ, " ");
         while (tk.hasMoreTokens())
         {
            String device = tk.nextToken();
            String query = "select TYPE from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?";
            try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query))
            {
               stmt.setString(1, device);
               ResultSet rs = stmt.executeQuery();
               // An ID with no row is logged and dropped. It counts neither as skipped nor as a
               // device.
               if( ! rs.first() ) {
                  m_infolog.syslog(3, "Device '" + device + "' was not found");
                  continue;
               }
               try {
                  // A null TYPE throws here and the device is kept as a normal target. Types
                  // starting with W or V, in any case, are left out and mark the run as skipped.
                  String type = rs.getString("TYPE").toUpperCase();
                  if( type.startsWith("W") || type.startsWith("V") ) skipped=true;
                  else m_devices.add(device);
               }catch(NullPointerException e){
                  m_devices.add(device);
               }
            }
         }
      } catch (SQLException e)
      {
         m_infolog.syslog(3, "SQL Exception was caught while checking target devices: " +
                 Helper.throwable2String(e));
         throw e;
      }
      // Example: with TARGET "X Y", X of type W and Y not found, m_devices is empty and skipped is
      // true, so the result is SKIP. With both X and Y not found, the result is FAILED.
      return m_devices.isEmpty() ? ( skipped ? InitStatus.SKIP : InitStatus.FAILED ) : InitStatus.OK;
   }

   // runs the action on given study
   // this method should be overridden, if the run action can not take arbitrary studies but only the study of the
   // list source entry
   @Override
   public boolean runActionOnStudy(IMSession session, String study) throws IOException
   {
      m_infolog.syslog(6, "running " + getName() + " for " + m_user + "'s \"" + m_list +
              "\" list with new study: " + study);
      // Devices are tried in order, and the first failure returns false at once. Devices earlier
      // in the list have already received the study; later ones do not get it.
      for( String device : m_devices ) {
         if( !StudyForwarder.forwardStudy(null, study, device, m_user, m_sendUpdates, m_rules) )
            return false;
      }
      return true;
   }

   @Override
   public String getFID()
   {
      return "AFWD";
   }

}
