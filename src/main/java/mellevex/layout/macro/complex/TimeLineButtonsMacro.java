/*
 * Writes an empty container div and a script that sets a global sid from the session and, on page
 * load, constructs IMTimeLineButtons for that container. The constructor receives the container
 * id, the configured timeline id, whether the request is integrated and whether the GetPbs servlet
 * is used. checkProperties requires timelineId to name a TimeLine part somewhere in the same
 * layout. Print-friendly, batch-approving and viewer-editing modes get just a non-breaking space.
 */
package mellevex.layout.macro.complex;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.TimeLine;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

/**
 * Renders the container and the script for the buttons of a TimeLine,
 * referenced by the property "timelineId".
 */
public class TimeLineButtonsMacro extends Macro {

  private static final String TLID="timelineId";
  public TimeLineButtonsMacro(LayoutPart parent_) {
    super(parent_);
  }

  public void checkMandatory(Validator validator_) {
  }

  public void checkProperties() throws IMException {
    // TLID property must point to a TimeLine of this layout
    String timelineId_=getProperty(TLID);
    // A null id is rejected here; an id that resolves to no part or to a part of another type is
    // rejected below.
    if (timelineId_==null)
      throw new IMException("Required property \""+TLID+"\" missing");
    LayoutPart timelineLP=getRoot().getDescendant(timelineId_);
    if (timelineLP==null || !(timelineLP instanceof TimeLine) ) 
      throw new IMException("Content of property \""+TLID+"\" ("+timelineId_+") is invalid");
  }

  public void init() throws IMException {
  }

  public String getHtml(String indent_, OperatingMode operatingMode_, LayoutDataSource dataSource_, String defaultValue_) {
    if (operatingMode_.equals(PRINTFRIENDLY) ||
        operatingMode_.equalsStrict(BATCHAPPROVING) ||
        VIEWEREDITING.equalsStrict(operatingMode_) ) 
        return indent_+"&nbsp;";
      else {
          // The macro's own id serves as the container's DOM id, and the script looks up the
          // container by that id.
          final String mydomid=getID();
          StringBuilder sb = new StringBuilder();
          append(sb,indent_,
              "<div class='TlButtonsContainer' id='"+mydomid+"'></div>",
              "<SCRIPT>",
              "var sid='"+dataSource_.getSession()._sid+"';",
              "addLoadEvent(function(){ new IMTimeLineButtons( '"+mydomid+"', '"+getProperty(TLID)+"', ",
              "true".equals(dataSource_.getSession().imRequest.getVal("cIntegrated"))+", ",
              IMSession.isGetPbsServlet()+" );}, 1); ",
              "</SCRIPT>\n");
          return sb.toString();
      }
  }
}
