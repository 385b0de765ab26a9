/*
 * Renders a button that calls the page's showNote script for the current study, and at check time
 * requires its iframe property to name an Iframe part of the same layout. check runs the parent
 * check first, then rejects a missing or empty iframe value and any id that resolves to no part or
 * to a part of another type. getHtml reads the study's SYUI field and writes the button with a
 * localized alt and title.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.Iframe;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.LocalizedMessage;

public class AddNoteButtonMacro extends ButtonMacro {

  public AddNoteButtonMacro(LayoutPart parent_) {
    super(parent_);
  }

  @Override
  public void init() throws IMException {}

  @Override
  public void check() throws IMException {
    super.check();
    String iframeTargetId=getProperty("iframe", "");
    if ("".equals(iframeTargetId)) {
      throw new IMException("A required property is not filled: iframe");
    }
    // The id is looked up from the layout root, so the Iframe may sit anywhere in the layout, not
    // just beside this button.
    LayoutPart d = getRoot().getDescendant(iframeTargetId);
    if (d==null || !(d instanceof Iframe)) throw new IMException("Invalid Iframe reference: "+iframeTargetId);
  }

  @Override
  public String getHtml(String indent_, OperatingMode operatingMode_, LayoutDataSource dataSource_, String defaultValue_) {
    StringBuilder html = new StringBuilder();
    String sui = dataSource_.getValue(new FieldPointer(DBLayoutFactory.studyTable,"SYUI") );
    String id = "addNote";
    String text = LocalizedMessage.getSimpleMessage("PATIENTFOLDER_ADD_NOTE");
    html.append(" <button id=\""+id+"\"");
    html.append(" onclick=\"showNote( \'"+sui+"\', \'new\', \'"+getProperty("iframe","")+"\'"+")\""+
                " alt=\""+text+"\"" +
        " title=\""+text+"\"><div class='addNoteButton'></div></button>");
    // The iframe id passed to showNote is also written out as the global script variable
    // noteFrameID.
    html.append("<SCRIPT>var noteFrameID="+"\'"+getProperty("iframe","")+"\';"+"</SCRIPT>\n");
    return html.toString();
  }

  public void checkProperties() throws IMException {
  }
}
