/*
 * Emits the canned-report panel script for a report being edited. The script holds the current
 * modalities, localized strings for the panel, one JSON object per stored template, and a call
 * that constructs CannedReportPanel. isVisible and getHtml test the same conditions: editing mode,
 * a report data source, and a report that is not final. getHtml also requires checkVersion to
 * accept the ViewerVersion request header, and otherwise writes a non-breaking space. Templates
 * come from a CannedReportManager built for the session's regID.
 */
package mellevex.layout.macro.complex;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.CannedReportManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

public class CannedReportMacro extends Macro {
  /**
   * Message keys whose localized texts are sent to the client in LangResMap, in the order listed;
   * a key the panel script reads must be listed here.
   */
  private static final String[] JSLANGRESOURCES =
          new String[] {"CANNEDREPORT_SELECT_MODALITIES", "CANNEDREPORT_LOAD_CONFIRM",
                        "CANNEDREPORT_SAVE_CONFIRM", "CANNEDREPORT_OVERWRITE_CONFIRM",
                        "CANNEDREPORT_DELETE_CONFIRM", "CANNEDREPORT_SAVE_FAILED",
                        "CANNEDREPORT_DELETE_FAILED", "CANNEDREPORT_LOAD",
                        "CANNEDREPORT_SAVE", "CANNEDREPORT_DELETE",};

  public CannedReportMacro(LayoutPart parent_) {
    super(parent_);
  }

  public void checkProperties() throws IMException {
  }

  public void checkMandatory(Validator validator_) {
  }

  public void init() throws IMException {
  }

  @Override
  public boolean isVisible(OperatingMode om_, LayoutDataSource fds_) {
    return om_.equals(EDITING) && fds_ instanceof ReportDataSource && !((ReportDataSource) fds_).isReportFinal();
  }

  /**
   * Accepts a missing or empty header, any major version above 7, and major 7 with a release of
   * 200 or more: "7.250" and "8.0" pass, while "7.150" and "6.900" fail. A non-numeric part throws
   * from parseInt, and "7" with no release part throws from nextToken.
   */
  private static boolean checkVersion(IMSession session_) {
    String version = session_.request.getHeader("ViewerVersion");
    if (version == null || version.length() <= 0)
      return true;

    StringTokenizer st = new StringTokenizer(version, ".");
    int major = Integer.parseInt(st.nextToken());
    if (major > 7)
      return true;
    else if (major < 7)
      return false;
    int release = Integer.parseInt(st.nextToken());
    return release >= 200;
  }

  public String getHtml(String indent_, OperatingMode operatingMode_, LayoutDataSource dataSource_, String defaultValue_) {
    StringBuilder html = new StringBuilder();
    // Each failing condition gives the same placeholder, so an older viewer sees an empty cell
    // rather than the panel.
    if (!operatingMode_.equals(EDITING) || !(dataSource_ instanceof ReportDataSource) || ((ReportDataSource) dataSource_).isReportFinal() || !checkVersion(dataSource_.getSession()))
      append(html, indent_, "&nbsp;");
    else {
      append(html, "<div id='crDiv'></div>\n");
      CannedReportManager model = new CannedReportManager(dataSource_.getSession().regID);

      append(html, indent_, "<SCRIPT>", "\n");
      String innerIndent = indent(indent_);
      // List current modalities
      String[] modalities = dataSource_.getValue(new FieldPointer("study", "MODY")).split("\\\\");
      Arrays.sort(modalities);
      append(html, innerIndent, "var currentModalities = ", JSHelper.toJSON(modalities), ";\n");

      // JS Localization Resources
      Properties jslrMap = new Properties();
      for (String resourceId : JSLANGRESOURCES) {
        jslrMap.setProperty(resourceId, LocalizedMessage.getSimpleMessage(resourceId));
      }
      append(html, innerIndent, "var LangResMap = ", JSHelper.toJSON(jslrMap), ";\n");

      // Canned Reports
      for (String name : model.getTemplateNames()) {
        // Each template's toJSON text is written as its own statement, ended by a semicolon.
        append(html, innerIndent, model.getCR(name).toJSON(), ";\n");
      }

      // Canned Reports Panel
      append(html, innerIndent, "if ( document.getSelection ) new CannedReportPanel();\n");
      String outerIndent = unIndent(innerIndent);
      append(html, outerIndent, "</SCRIPT>\n\n");
    }
    return html.toString();
  }
}
