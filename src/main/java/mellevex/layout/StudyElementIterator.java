package mellevex.layout;

import mellevex.dcprocessing.StudyNotes;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.AttachmentManager;
import mellevex.jsputil.ViewAttachments;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;
import mellevex.util.ValTokenizer;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Layout part iterating over the elements of a study: attachments, reports or notes.
 */
public class StudyElementIterator
      extends ChildlessLayoutPart {
   /**
    * XMLTag of this LayoutPart 
    */
   public static final String TAG = "studyElementIterator";

   
   /**
    * Property holding the type of study element being iterated. 
    */
   private static final String ELEMENTTYPE = "elementType";
   
   /**
    * Possible value for StudyElement type, an iterator for Reports. 
    */
   private static final String REPORTELEMENT = "reports";
   /**
    * Possible value for StudyElement type, an iterator for Attachments. 
    */
   private static final String ATTACHMENTELEMENT = "attachments";
   /**
    * Possible value for StudyElement type, an iterator for Study notes. 
    */
   private static final String NOTEELEMENT = "notes";
   
   /**
    * Name of the Iframe that will be refreshed when clicking on an
    * iterator child.
    */
   public static final String IFRAME = "iframe";


   /**
    * Properties that this LayoutPart can hold.
    */
   private static final Map<String, Object> VALIDPROPS = new HashMap<>();

   /**
    * Names of supported attributes in the preferred order.
    */
   private final static List<String> PROPSLIST = new ArrayList<>();

   static {
      // elementType is the only property given a list of allowed values, the three element types;
      // the others get an empty string. Each name also goes into PROPSLIST, which sets the order
      // of the properties form.
      List<String> types = new Vector<>();
      types.add(ATTACHMENTELEMENT);
      types.add(NOTEELEMENT);
      types.add(REPORTELEMENT);
      VALIDPROPS.put(ELEMENTTYPE, types);
      PROPSLIST.add(ELEMENTTYPE);
      
      VALIDPROPS.put(IFRAME, "");
      PROPSLIST.add(IFRAME);

      VALIDPROPS.put("styleClass", "");
      PROPSLIST.add("styleClass");
      VALIDPROPS.put("id", "");
      PROPSLIST.add("id");
   }
   
   /**
    * True for Notes StudyElement type, false in all other cases. 
    */
   public boolean isVertical() {
      return NOTEELEMENT.equals( getProperty(ELEMENTTYPE, "") );
   }

   
   /**
    * Checks that a valid Iframe reference and an element type are set.
    */
   @Override
   public void check() throws IMException {
      // The base checks run first, so the rules below only add to them.
      super.check();
      
      String iframeID = getProperty( IFRAME, "" );
      if( "".equals(iframeID) )
         throw new IMException("A required property is not filled: " + IFRAME);
      // The reference is resolved from the root, so the Iframe may sit anywhere in the layout, not
      // only among the siblings of this part.
      LayoutPart iframe= getRoot().getDescendant( iframeID );
      if( iframe==null || !(iframe instanceof Iframe) )
         throw new IMException("Invalid Iframe reference: " + iframeID);
      
      // Only emptiness is checked here. A value outside the three types passes and renders only
      // the placeholder text.
      if( "".equals(getProperty( ELEMENTTYPE, "" )) )
         throw new IMException("A required property is not filled: "
               + ELEMENTTYPE);

   }


   /**
    * Constructor.
    * 
    * @param parent 
    *           the LayoutPart that holds this one.
    */
   public StudyElementIterator(LayoutPart parent) {
      super(parent, VALIDPROPS);
   }

   /**
    * Returns an HTML fragment representing this LayoutPart.
    * 
    * @param width
    *           the entire available layout width
    * @param mode
    *           the operating mode
    * @param dataSource the editorPanel's associated datasource, 
    *           the properties are used to access data in the Form
    * @param formMode type of instance of the editorPanel 
    * @return an HTML source to display in the browser
    */
   public String getNonXmlEditingHtml(String width, OperatingMode mode, LayoutDataSource dataSource, String formMode) {

      StringBuilder body= new StringBuilder();
      
      String elementType = this.getProperty( ELEMENTTYPE, "" );
      
      boolean notes= NOTEELEMENT.equals(elementType);
      
      String styleClass = this.getProperty( "styleClass" );
      // A leading space lets the extra class follow the panel class, e.g. "big" gives
      // class='iteratorPanel big'.
      styleClass= (styleClass!=null && styleClass.length()>0) ? " "+styleClass : "";
      
      body.append("<table cellspacing=0 cellpadding=0 class='iteratorWrapperTable'><tr><td>");
      
      body.append("<div class='"+(notes?"notesPanel":"iteratorPanel")+styleClass+"' id='"+this.getID()+"_contentPanel'>");
      
      // The attachment, report and note URLs below are all keyed by this study UID.
      String studyUID= dataSource.getValue( new FieldPointer(DBLayoutFactory.studyTable, "SYUI") );
      
      String iframeID = this.getProperty( IFRAME, "" );
      // This counter is shared by all branches. It numbers the anchors or note divs as
      // <id>_element0, <id>_element1 and so on.
      int elementCount= 0;

      // element ids linked to their full preview text
      Map<String,String> texts= new HashMap<>();

      // drag-and-drop URL prefix: erad(s) scheme plus the host without its http(s):// prefix
      int SSLoffset= dataSource.getSession().httpx_host == dataSource.getSession().https_host ? 1 : 0;
       String erad= "erad" + (SSLoffset==1 ? "s" : "") + "://"
             + dataSource.getSession().httpx_host.substring(SSLoffset==1 ? 8 : 7);
      
      // The try covers only this branch. Any Throwable ends the list, keeps the anchors already
      // written, and appends a message with the exception text inside an HTML comment.
      if( ATTACHMENTELEMENT.equals( elementType ) ) try {
         // patient folder attachments, visible ones first, then hidden ones
         ViewAttachments va= ViewAttachments.createAndCollectVA( dataSource.getSession(), 
               studyUID, AttachmentManager.LOCATION.PATIENTFOLDER );
         
         Vector<ViewAttachments.AttachmentView> views= va.getVisibleViews();
         views.addAll( va.getHiddenViews() );
         
         if( views.size()==0 )
            body.append("\tThere are no attachments for this study.\n");
         else for( ViewAttachments.AttachmentView av : views ) {
            String SOPIUID= av.getSOPIUID();
            
            String thumbFile= "";
            String url= null;
            if( SOPIUID==null ) {
               // not a PACS object: served as a scheduler attachment
               url = "/schedulerAttachment?cStudy="+uidParam(studyUID)+"&url="+Helper.URLEncode(av.getURL());
            } else {
               // Only JpegView carries a frame number. Every other PACS view is served as a PDF.
               if( av instanceof ViewAttachments.JpegView )
                  url= "/pacsImageAttachment?cStudy="+uidParam(studyUID)+"&cSopiuid="+uidParam(av.getSOPIUID())+"&cFrameNum="+
                     ((ViewAttachments.JpegView)av).m_frameNum+"&url="+
                       Helper.URLEncode(av.getURL());
               else url= "/pacsPdfAttachment?cStudy="+uidParam(studyUID)+"&cSopiuid="+uidParam(av.getSOPIUID())+"&url="+
                       Helper.URLEncode(av.getURL());               
            }
            // onclick returns false, so a click does not follow the link and the href only serves
            // dragging. Internet Explorer gets the URL through dataTransfer on dragstart, while
            // other browsers drag the href itself.
            body.append( "<a onclick=\"return false;\" id='"+this.getID()+"_element"+(elementCount++)+"' " );
            if( dataSource.getSession().bIsMSIE)
               body.append( "href=\"#\" ondragstart=\"event.dataTransfer.setData('Text', '"+ erad+url+"' )\">" );
            else body.append( "href=\""+ erad+url+"\">" );
            
            body.append(av.getThumbnailImage(iframeID));
            
            body.append(" </a>\n");
         }
      } catch( Throwable x ) {
         body.append("\tAn error occured while collecting attachments.");
         body.append("\n<!--"+Helper.toString(x)+"-->\n");
      } else if( REPORTELEMENT.equals( elementType ) ) try {          
         String sourceStudyProp= "sourceStudy";
         // Reports are parsed from the study named in the "sourceStudy" session variable, not from
         // studyUID. That UID goes into showSrt, while the drag URL keeps studyUID.
         String srStudyUID= dataSource.getSession().sessionVariables.getProperty(sourceStudyProp);
         ReportDataSource.DicomReportParts reps= ReportDataSource.parseDRP( null, srStudyUID );
         
         // The no-report message needs both lists empty. Either list alone is enough to render
         // icons.
         if( reps.m_interpretations.size()==0 && reps.m_externals.size()==0 )
            body.append("\tThere is no report for this study.\n");
         else {            
            for( int i=0; i<reps.m_interpretations.size(); i++ ) {
               Properties iProps= reps.m_interpretations.get(i);
               String intid= iProps.getProperty( "intid" );
               String text= iProps.getProperty( "text" );
               
               String thumbTag= "srtDoc_Icon_"+intid;
               // Texts are keyed by intid, so two interpretations with the same intid keep only
               // the later text.
               texts.put( thumbTag, text );
               String thumbUrl= "/reportInterpretation?cStudy="+uidParam(studyUID)+"&cIndex="+i;
               body.append( "<a onclick=\"return false;\" id='"+this.getID()+"_element"+(elementCount++)+"' " );
               if( dataSource.getSession().bIsMSIE )
                  body.append( "href=\"#\" ondragstart=\"event.dataTransfer.setData('Text', '"+ erad+thumbUrl+"' )\">" );
               else body.append( "href=\""+ erad+thumbUrl+"\">" );
               // a figure line starting with "ID" marks the report as locked
               boolean figured= false;
               String figures= iProps.getProperty( "figure" );
               if( figures!=null ) {
                  // The figure property is split into newline-separated lines. The first line
                  // beginning with ID ends the scan.
                  ValTokenizer ft= new ValTokenizer(figures, '\n');
                  while( ft.hasMoreTokens() ) { 
                     String fig= ft.nextToken();
                     if( fig.startsWith("ID") ) {
                        figured= true;
                        break;
                     }
                  }
               }
               String overImages= " <IMG src=\"/art/img/"+(figured?"locked_":"")+"report_icon.png\" class='thumbimage2' id=\""+ thumbTag+"\"" +
                                  " onclick=\"showSrt( '" +uidParam(srStudyUID)+"', '"+i+"', '"+iframeID+"')\"" +
                                  " onmouseover=\"showTextualPreview( this )\"" + 
                                  " onmouseout=\"hideTextualPreview()\"";
               body.append(overImages);
               body.append(">");
               body.append("</a>\n");

            }
            
            for( int i=0; i<reps.m_externals.size(); i++ ) {
               String text= reps.m_externals.get(i).getProperty( "text" );
               
               String thumbTag= "srExt_Icon_"+i;
               texts.put( thumbTag, text );
               
               // External reports use negative indexes so they never collide with interpretation
               // indexes: external 0 is -1, external 1 is -2.
               String thumbUrl= "/reportInterpretation?cStudy="+uidParam(studyUID)+"&cIndex="+ (-1*i-1) ;
               body.append( "<a onclick=\"return false;\" id='"+this.getID()+"_element"+(elementCount++)+"' " );
               if( dataSource.getSession().bIsMSIE )
                  body.append( "href=\"#\" ondragstart=\"event.dataTransfer.setData('Text', '"+ erad+thumbUrl+"' )\">" );
               else body.append( "href=\""+ erad+thumbUrl+"\">" );
               
               String overImages= " <IMG src=\"/cases/art/srExt.gif\" class='thumbimage' id=\""+ thumbTag+"\"" +
                                  " onclick=\"showSrt( '" +uidParam(srStudyUID)+"', '"+(-1*i-1)+"', '"+iframeID+"')\"" +
                                  " onmouseover=\"showTextualPreview( this )\"" + 
                                  " onmouseout=\"hideTextualPreview()\"";
               body.append(overImages);
               body.append(">");
               body.append("</a>\n");
            }            
         }
      } catch( Throwable x ) {
         body.append("\tAn error occured while reading report.");
         body.append("\n<!--"+Helper.toString(x)+"-->\n");
      } else if( NOTEELEMENT.equals( elementType ) ) try {
         // The loop walks from the last note to the first, so notes show in the reverse of the
         // order getNotes returns.
         Vector ns= StudyNotes.getNotes( studyUID );
         for( int i= ns.size()-1; i>=0; i-- ) {
            StudyNotes.Note note= (StudyNotes.Note) ns.elementAt(i);
               String text= note.getText();
                
               // Unlike reports, the note div itself carries the element id, and the same id keys
               // its preview text.
               String thumbTag= getID()+"_element"+(elementCount++);
               texts.put( thumbTag, text );
              
               
               IMTypeDA_TM type= (IMTypeDA_TM) IMType.getTypeFor("DA_TM");
               String shortDate= type.displayTextFromTypes( Helper.longToDate(note.getTimestamp().getTime()),
                                                            Helper.longToTime(note.getTimestamp().getTime()) );
               // display name, falling back to the bracketed user ID
               String user= IMTypePN.displayOrdinaryText(note.getUserName());
               if( user.length()==0 ) user= "["+note.getUserId()+"]";
               
               // first line only, at most 50 characters
               String shortText= text;
               int index;
               // The cut ends at the newline, before a carriage return there, so "ab\r\ncd" and
               // "ab\ncd" give "ab".
               if( (index= shortText.indexOf('\n'))>-1 )
                  shortText= shortText.substring(0, index>0 && shortText.charAt(index-1)=='\r' ? index-1 : index);                  
               // A first line of 60 characters becomes its first 50 characters plus "...".
               if( shortText.length()>50 )
                  shortText= shortText.substring(0, 50) + "...";
               
               body.append("<Div id=\""+ thumbTag+"\" class=note");
   
               String overImages= 
                                  " onclick=\"showNote( '" +uidParam(studyUID)+"', '"+note.getId()+"', '"+iframeID+"')\"" +
                                  " onmouseover=\"showTextualPreview( this )\"" + 
                                  " onmouseout=\"hideTextualPreview()\"";
               body.append(overImages);
               body.append(">");
               body.append("<span class='date'>"+ shortDate+ " "+Helper.htmlEncode(user)+"</span><br>"+ Helper.htmlEncode(shortText) );
               body.append("</div>");
         }
      } catch( Throwable x ) {
         body.append("\tAn error occured while gathering notes.");
         body.append("\n<!--"+Helper.toString(x)+"-->\n");
      } else {
         // An unknown element type is not an error here; it only shows this placeholder.
         body.append("\tStudyElements of type \""+this.getProperty("elementType")+"\" will be here.\n");
      }
      body.append("</div></td></tr></table>\n");
      body.append("<SCRIPT>\n");
      // The labels only group the script sections, and nothing breaks out of them. Preview texts
      // are written into the client-side textPreviewContent map under the same tags the elements
      // carry.
      texts:{         
         if( texts.size()>0 )
            for( String textTag : texts.keySet() ) {
               String text= texts.get(textTag);
               text= Helper.htmlEncode(text, false, true);
               body.append("textPreviewContent[ '" + textTag + "' ] = '" + text + "';\n");
            }
      }
      initialize:{
         // This is emitted last, after the panel markup and the preview texts. The flag says
         // whether this is a notes panel.
         body.append("initSei('"+getID()+"', "+notes+");");
      }
      
      body.append("</SCRIPT>\n\n");
      return body.toString();
   }

   /**
    * URL-encodes a UID for use as a request parameter or script argument.
    */
   private static String uidParam(String uid) {
      // A null UID stays null instead of being encoded.
      return uid==null ? null : Helper.URLEncode(uid);
   }

   /**
    * Returns an XML section describing this LayoutPart.
    */
   @Override
   public String generateXML(String indent) {
      return generateXML(indent, TAG);
   }

   /**
    * Returns an HTML FORM for editing properties.
    */
   @Override
   public String getPropertiesForm(String formName, IMSession session) {
      return getPropertiesForm(formName, session, VALIDPROPS, PROPSLIST, null);
   }

   /**
    * Parses XML describing this LayoutPart.
    */
   @Override
   public void parseXML(String tag, BufferedReader reader)
         throws IMException {
      parseXML(tag, reader, TAG);
   }

}
