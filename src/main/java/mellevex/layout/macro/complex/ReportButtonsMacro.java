/*
 * Builds the button table for a study or report page. Its first row holds print friendly and back
 * to list, the second open and edit, and the third dictate plus a delete cell when the delete
 * right is held; the canned-report panel follows when it is visible. Each button is either a live
 * link or a disabled localized button, chosen from the operating mode, the session's regRights
 * letters, rights and session variables. Links that start the viewer point to a pbs URL whose base
 * depends on the GetPbs servlet setting and an optional RefererHost. Print-friendly,
 * batch-approving and viewer-editing modes build no table.
 */
package mellevex.layout.macro.complex;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

public class ReportButtonsMacro extends Macro {

  private static final String ADDCRM="addCannedReports";
  /**
   * Stays null while the addCannedReports property is anything other than "true"; every use below
   * checks for null.
   */
  private CannedReportMacro m_crm=null;
  
  private void fillCRM(){
    // lazy one-shot immutable initialization
    
    if (m_crm==null) {
      // A missing property counts as "true", so canned reports are added by default.
      if ("true".equals(getProperty(ADDCRM, "true")))
        m_crm= new CannedReportMacro(this);
    }
  }
  
  public ReportButtonsMacro(LayoutPart parent_) {
    super(parent_);
  }

  public void checkMandatory(Validator validator_) {
  }

  public void checkProperties() throws IMException {
  }

  public void init() throws IMException {
  }

  public String getHtml(String indent_, OperatingMode operatingMode_, LayoutDataSource dataSource_, String defaultValue_) {
    fillCRM();
    // print friendly, batch approving and viewer editing: no buttons
    if (operatingMode_.equals(PRINTFRIENDLY) ||
        operatingMode_.equalsStrict(BATCHAPPROVING) ||
        VIEWEREDITING.equalsStrict(operatingMode_) ) {
      // In viewer editing the canned-report markup replaces the whole table; the other two modes
      // get a non-breaking space.
      if (VIEWEREDITING.equalsStrict(operatingMode_)&&m_crm!=null)
        return m_crm.getHtml(indent_, operatingMode_, dataSource_, defaultValue_);
      else
        return indent_+"&nbsp;";
    }
    String neededSession="";
    IMSession s=dataSource_.getSession();

    // neededSession carries the URL-encoded ParentSession onto the print-friendly and edit-study
    // links, and pbsSession starts out equal to it for the viewer links.
    String str = s.imRequest.getVal("ParentSession");
    if(str != null && str.length() > 0)
      neededSession = "&ParentSession=" + Helper.URLEncode(str);
    String refererHost = null;
    // session parameter for the pbs links
    String pbsSession = neededSession;
    str = s.imRequest.getVal("RefererHost");
    // RefererHost is only used when it matches a configured device address; the pbs links are then
    // built on that host and leave out ParentSession.
    if(str != null && str.length() > 0 && isDeviceHost(str)) {
        // RefererHost given, a device of the system: the pbs links carry no ParentSession
        refererHost = str;
        pbsSession = "";
    }

    StringBuilder html = new StringBuilder();
    boolean bEdit = operatingMode_.equals(EDITING);
    boolean bReportRight = "true".equals(s.sessionVariables.getProperty("bReportRight"));
    String urlName = s.sessionVariables.getProperty("urlName");
    String back = s.sessionVariables.getProperty("back");
    String cGr = s.sessionVariables.getProperty("study");
    // An E in regRights sets bEditRight and an O sets bOpenRight; R is tested further down for the
    // report and dictate links.
    boolean bEditRight = s.regRights.indexOf('E') != -1;
    boolean bOpenRight = s.regRights.indexOf('O') != -1;
    boolean bDeleteRight = s.hasRight("Y");
    // HasImages defaults to "false", so a missing variable disables the open link.
    boolean bHasImages = "true".equals(s.sessionVariables.getProperty("HasImages", "false"));
    String loginBack = s.httpx_host + s.request.getRequestURI();
    int urlLength = loginBack.indexOf(urlName);
    String loginPbs;
    // With the GetPbs servlet the link is a .pbs name made from the current time in milliseconds
    // under /GetPbs/ on the referer or own host; otherwise it is getpbs.jsp in the page's
    // directory or in the referer's /cases/.
    if(IMSession.isGetPbsServlet()) {
        if(refererHost == null)
            refererHost = s.httpx_host;
        loginPbs = refererHost + "/GetPbs/" + System.currentTimeMillis()+ ".pbs";
    } else {
        if(refererHost == null)
            refererHost = loginBack.substring(0, urlLength);
        else
            refererHost = refererHost + "/cases/";
        loginPbs = refererHost + "getpbs.jsp";
    }
    // Without a query string the return parameters are rebuilt from the study, plus cOp=Edit in
    // editing mode; the result is URL-encoded because it follows a '?' inside the cLoginBack
    // value.
    String loginParams = s.request.getQueryString();
    if(loginParams == null) {
        loginParams = "cGr=" + cGr;
        if(bEdit) {
            loginParams += "&cOp=Edit";
        }
    }
    loginParams = Helper.URLEncode(loginParams);
    // Both values go into href attributes, so they are HTML-escaped, and only after loginPbs has
    // been fully assembled.
    loginPbs = escapeAttribute(loginPbs);
    loginBack = escapeAttribute(loginBack);
    // Writes the computed flags into the page as an HTML comment.
    append(html, indent_, "<!-- bEdit=" + bEdit, ", bReportRight=" + bReportRight, ", bEditRight=" + bEditRight, ", bOpenRight=" + bOpenRight, ", bHasImages=" + bHasImages, " -->\n");
    append(html, indent_, "<TABLE border=0 cellpadding=0 cellspacing=0>\n");
    String l1 = indent(indent_);
      append(html, l1, "<TR>\n");
      String l2 = indent(l1);
        append(html, l2, "<TD align=center>\n");
        String l3 = indent(l2);
          // In editing mode the button is written in its true-flag form, the same form used below
          // for the disabled buttons, instead of as a link.
          if(bEdit) {
            append(html, JSHelper.getJsLocalizedButton("BUTTON_PRINT_FRIENDLY","BUTTON_PRINT_FRIENDLY",true));
          } else {
            String size = s.sessionVariables.getProperty("imageSize");
            // The % signs of the already encoded ParentSession become %25, so "a%2Fb" is written
            // as "a%252Fb".
            append(html, l3, "<A HREF=\"javascript:openPrintFriendly('", urlName, "?cGr=", cGr, neededSession.replace("%", "%25"));
                append(html, "&cPrintFriendly=true", size == null?"":"&cSize=" + size, "')\" ");
                append(html, "onMouseOver=\"window.status='Print Friendly'; return true\">");
            append(html, JSHelper.getJsLocalizedButton("BUTTON_PRINT_FRIENDLY","BUTTON_PRINT_FRIENDLY",false), "</a>\n");
          }
        l2 = unIndent(l3);
        append(html, l2, "</TD>\n");
        append(html, l2, "<TD align=center>\n");
        l3 = indent(l2);
          append(html, l3);
          if(bEdit) {
            append(html, JSHelper.getJsLocalizedButton("BUTTON_BACK_TO_LIST","BUTTON_NULL",true), "\n");
          } else {
            append(html, "<A href=\"", escapeAttribute(back), "\">", JSHelper.getJsLocalizedButton("BUTTON_BACK_TO_LIST","BUTTON_NULL",false), "</a>\n");
          }
        l2 = unIndent(l3);
        append(html, l2, "</TD>\n");
      l1 = unIndent(l2);
      append(html, l1, "</TR>\n");
      append(html, l1, "<TR>\n");
      l2 = indent(l1);
        append(html, l2, "<TD align=center>\n");
        l3 = indent(l2);
           // Opening needs all three: the O right, a non-editing mode, and images on the study.
           if(bOpenRight && !bEdit && bHasImages) {
              append(html, l3, "<A HREF=\"", loginPbs, "?cGr=", cGr, pbsSession);
              append(html, "&cLoginBack=", loginBack, "?", loginParams, "\" ");
              append(html, "onMouseOver=\"window.status='Open Study'; return true\">");
              append(html, JSHelper.getJsLocalizedButton("BUTTON_OPEN","BUTTON_OPEN_TITLE",false), "</a>\n");
            } else {
              append(html, l3, JSHelper.getJsLocalizedButton("BUTTON_OPEN","BUTTON_OPEN_DISABLED",true), "\n");
            }
        l2 = unIndent(l3);
        append(html, l2, "</TD>\n");
        append(html, l2, "<TD align=center>\n");
        l3 = indent(l2);
          if (bReportRight && !bEdit) {
              String editButtKey;
              String getPbsParam = "";
              // Unless GUI_CONF sets reportEditor to "server", a Windows agent gets a pbs link
              // with cEditReport when regRights holds R and cTranscribe otherwise; any other
              // client submits editForm with 'Edit'.
              if(!"server".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "reportEditor"))
                 && s.isAgent("Win")) {
                  // Windows agent: report through the pbs link
                  if(s.regRights.indexOf('R') != -1) {
                      getPbsParam = "cEditReport";
                  } else {
                      getPbsParam = "cTranscribe";
                  }
                  append(html, l3, "<A HREF=\"", loginPbs, "?", getPbsParam, "=true&cGr=", cGr, pbsSession);
                  append(html, "&cLoginBack=", loginBack, "?", loginParams, "\" ");
                  append(html, "onMouseOver=\"window.status='Dictate'; return true\">");
                  editButtKey = "BUTTON_DICTATE";
              } else {
                  append(html, l3, "<A HREF=\"javascript:doSubmit(self.document.editForm,'Edit');\" ");
                  append(html, "onMouseOver=\"window.status='Edit Report'; return true\">");
                  editButtKey = "BUTTON_EDIT_REPORT";
              }
              append(html, JSHelper.getJsLocalizedButton("BUTTON_EDIT", editButtKey, false), "</a>\n");                
          } else if(bEdit && bEditRight) {
              // The session's lock id goes to edit.jsp as cIMLockID together with the study and
              // ParentSession.
              String lockID = IMLock.getLockIDFromIS(dataSource_.getSession());
              append(html, l3, "<A HREF=\"edit.jsp?cStudy=", cGr, neededSession, "&cIMLockID=", lockID, "\" ");
              append(html, "onMouseOver=\"window.status='Edit Study'; return true\">");
              append(html, JSHelper.getJsLocalizedButton("BUTTON_EDIT_STUDY","BUTTON_EDIT_STUDY",false), "</a>\n");
          } else if(bEdit && !bEditRight) {
            append(html, l3, JSHelper.getJsLocalizedButton("BUTTON_EDIT_STUDY","BUTTON_EDIT_STUDY_DISABLED_TITLE",true), "\n");
          } else {
            append(html, l3, JSHelper.getJsLocalizedButton("BUTTON_EDIT_REPORT","BUTTON_EDIT_REPORT_DISABLED_TITLE",true), "\n");
          }
        l2 = unIndent(l3);
        append(html, l2, "</TD>\n");
      l1 = unIndent(l2);
      append(html, l1, "</TR>\n");
      append(html, l1, "<TR>\n");
      l2 = indent(l1);
        append(html, l2, "<TD align=center>\n");
        l3 = indent(l2);
          // Dictation needs the report right, a non-editing mode and R in regRights; its pbs
          // parameter is cDictate.
          if(bReportRight && !bEdit && s.regRights.indexOf('R') != -1) {
              append(html, l3, "<A HREF=\"", loginPbs, "?cDictate=true&cGr=", cGr, pbsSession);
              append(html, "&cLoginBack=", loginBack, "?", loginParams, "\" ");
              append(html, "onMouseOver=\"window.status='Dictate'; return true\">");
              append(html, JSHelper.getJsLocalizedButton("BUTTON_DICTATE","BUTTON_DICTATE_TITLE",false), "</a>\n");
           } else {
               append(html, l3, JSHelper.getJsLocalizedButton("BUTTON_DICTATE","BUTTON_DICTATE_DISABLED_TITLE",true), "\n");
           }
        l2 = unIndent(l3);
        append(html, l2, "</TD>\n");
        // Fixed to true, so the delete cell uses the localized button and the image-button branch
        // is not reached from here.
        boolean bPrependRight = true;
        addDeleteReportsButton(l2, dataSource_, bPrependRight, neededSession, html, bDeleteRight, cGr, loginBack, loginParams);
      l1 = unIndent(l2);
      append(html, l1, "</TR>\n");
    l1 = unIndent(l1);
    append(html, l1, "</Table>\n");
  
    if (m_crm!=null) {
      // The panel applies its own visibility test, so it is only appended for a non-final report
      // in editing mode.
      if (m_crm.isVisible(operatingMode_, dataSource_))
        append(html, m_crm.getHtml(l1, operatingMode_, dataSource_, defaultValue_));
    }
    return html.toString();
  }


  /** Whether the host (http[s]://address) is the address of a device of the system (DOTCOM_CONF). */
  private static boolean isDeviceHost(String host_) {
    String address = host_.replaceFirst("^https?://", "");
    for (String id : DotcomConfig.getDeviceIds()) {
      DotcomDevice device = DotcomConfig.getDevice(id);
      if (device != null && address.equals(device.getAddress()))
        return true;
    }
    return false;
  }

  /**
   * Replaces the five HTML-special characters with entities and returns null unchanged; a&b"c
   * becomes a&amp;b&quot;c.
   */
  private static String escapeAttribute(String value_) {
    if (value_ == null)
      return null;
    StringBuilder sb = new StringBuilder(value_.length());
    for (char c : value_.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Without the delete right it writes nothing, leaving the third row one cell shorter. Otherwise
   * it stores ParentSession, RefererHost, the back URL and the study in a context file for the
   * session, and links deleteReport.jsp with that context name and the login-back parameters.
   */
  private void addDeleteReportsButton(String l1, LayoutDataSource dataSource_, boolean bPrependRight, String neededSession, StringBuilder html, boolean bDeleteRight, String cGr, String loginBack, String loginParams) {
    if (!bDeleteRight) {
      return;
    }
    
    IMSession sess = dataSource_.getSession();
    IMProperties prop = new IMProperties();
    String str = sess.imRequest.getVal("ParentSession");
    if(str != null && str.length() > 0)
      prop.setProperty("ParentSession", str);
    str = sess.imRequest.getVal("RefererHost");
    if(str != null && str.length() > 0)
      prop.setProperty("RefererHost", str);
    String back = sess.sessionVariables.getProperty("back");
    // A back value starting with javascript, in any letter case, is not stored as cRealBack.
    if(back != null && !back.toLowerCase().startsWith("javascript"))
      prop.setProperty("cRealBack", back);
    prop.setProperty("cStudy", cGr);
    String context = IMRequest.createContextName(sess);
    // The context file is written before the link that names it is emitted.
    prop.recWrite(IMRequest.getContextFileName(sess.regID, sess._sid, context));
    append(html, l1, "<TD align=center>\n");
    String l2 = indent(l1);
    if(bDeleteRight) {
        String title = LocalizedMessage.getSimpleMessage("BUTTON_DELETE_REPORTS_TITLE");
        append(html, l2, "<A HREF=\"deleteReport.jsp?cContext=", context, "&cLoginBack=", loginBack, "?", loginParams, "\" ");
        append(html, "onMouseOver=\"window.status='", title, "'; return true\">");
        if (bPrependRight)
          html.append(JSHelper.getJsLocalizedButton("BUTTON_DELETE_REPORTS_TITLE", "BUTTON_DELETE_REPORTS_TITLE", false));
        else
          html.append(JSHelper.getJsButton(dataSource_.getSession(), "/art/b/deleteButton.gif", title));
        html.append("</a>\n");
    }
    l2 = unIndent(l2);
    append(html, l2, "</TD>\n");
  }
}
