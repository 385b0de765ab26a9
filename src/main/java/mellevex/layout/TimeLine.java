package mellevex.layout;

import mellevex.dcprocessing.StudyNotes;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.FieldValueProvider;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.PatientFolderDataSource;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Layout part rendering a JavaScript timeline with one cell per study
 * of a patient folder.
 */
public class TimeLine  extends ChildlessLayoutPart {

   /**
    * XML tag by which this part of the layout will be recognized when read or stored. 
    */
   public static final String TAG = "timeline";

   /**
    * The name of the content property.
    */
   private static final String CONTENT = "content";

   /**
    * The name of the property holding the Iframe associated with this timeline.
    */
   private static final String IFRAME = "iframe";

   /**
    * Properties list for this LayoutPart.
    */
   private static final Map<String, Object> VALIDPROPS= new HashMap<>();

   /**
    * Names of supported properties in display order.
    */
   private final static List<String> PROPSLIST= new ArrayList<>();

   static {
      VALIDPROPS.put( CONTENT, "");
      PROPSLIST.add( CONTENT);

      VALIDPROPS.put( IFRAME, "");
      PROPSLIST.add( IFRAME); 
      
      VALIDPROPS.put( "id", "");
      PROPSLIST.add( "id");
   }
      
   /**
    * Constructs a TimeLine linked to the given parent node.
    * @param parent the node that holds this object as a branch
    */
   public TimeLine(LayoutPart parent) {
      super(parent, VALIDPROPS);
   }

   /**
    * Checks that the Iframe property is correctly set. It does not need to be set
    * but there can be no invalid value.
    */
   @Override
   public void check() throws IMException {      
      super.check();
      
      // The Iframe is optional. An empty value skips the lookup, but a non-empty one must name an
      // Iframe part reachable from the root.
      String iframe = this.getProperty( IFRAME, "" );
      if( iframe.length()>0) {
         LayoutPart iframeLP = getRoot().getDescendant( iframe );
         if( iframeLP==null || ! (iframeLP instanceof Iframe) )
            throw new IMException("Invalid Iframe reference: "+iframe );
      }
   }
   
   /**
    * Replaces all instances of $$COLID$$ by the data (formatted text, if data type allows it)
    * for that column, as provided by the input <code>FieldValueProvider</code>.
    * 
    * @param src the source string
    * @param fields the field value provider
    * @return a new string with the placeholders replaced, or null if src is null
    */
   public static String substituteFields( String src, FieldValueProvider fields ) {
      if( src==null ) return null;
      
      StringBuffer substitution= new StringBuffer(64);
      int start, end, off= 0;
      try {
         // Each pass copies the text up to the next "$$" and replaces one placeholder. For
         // example, "Study $$ABCD$$ done" becomes "Study ", then the displayed value of ABCD, then
         // " done".
         while( -1 != (start= src.indexOf( "$$", off )) ) {
            // Without a closing "$$", end is -1 and the substring below throws
            // StringIndexOutOfBoundsException. That is a RuntimeException, so it reaches the
            // caller.
            end= src.indexOf( "$$", start+2 );            
            String COLID= src.substring( start+2, end );
            // Column IDs must be exactly four characters. "$$AB$$" throws, and so does "$$$$",
            // whose ID is empty.
            if( COLID.length()!=4 )
               throw new RuntimeException( "Invalid COLID in TimeLineCell content ("
                     + src + "): "+COLID );
            String data= fields.getValue( COLID );
            
            substitution.append( src.substring( off, start ) ); 
            
            // replace $$COLID$$ by the data, if it exists
            if( data!=null ) substitution.append( 
                  Helper.htmlEncode( 
                        IMType.getTypeForColid( COLID ).displayText( data ) ) );
            
            // Scanning resumes after the closing "$$", which is also where the leftover text
            // starts.
            off= end+2;
         }
      } catch( Throwable x ) {
         // RuntimeExceptions propagate. Any other Throwable is swallowed, and the text built so
         // far is returned together with the rest of src from off.
         if( x instanceof RuntimeException ) 
            throw (RuntimeException)x;
      }
      // This appends the text after the last placeholder. A src without "$$" comes back unchanged.
      if( off<src.length() )
         substitution= substitution.append( src.substring(off) );
      
      return substitution.toString();
   }

   /**
    * Checks the existence of a note for a study.
    * 
    * @param studyUID the study to check
    * @return true if at least one note exists for this study, false otherwise
    */
   boolean hasNote( String studyUID ) {
      try {
         // A failure is logged and reported as no note, so callers never see the exception.
         return StudyNotes.getNotes(studyUID).size()>0;
      } catch( Throwable ex ) {
         Helper.ERRORLOG( "Collecting notes for study "+ studyUID+" failed: "+Helper.toString(ex) );
      }
      return false;
   }

   /**
    * True if the argument represents a number > 0.
    * @param number text expected to be parsed
    * @return true if test parsed a number larger than 0, false otherwise
    */
   boolean isPositive( String number ) {
      // Null, non-numeric, zero, negative or out-of-int-range text all give false, while "007"
      // gives true.
      try { return Integer.parseInt(number)>0; }
      catch( Throwable x ) { return false; }
   }
   
   /**
    * Goes through the repeating dataSource and describes a cell for each repetition,
    * restoring the repeat pointer afterwards.
    * @param dsource a PatientFolderDataSource with its repeating data
    * @return a new Map from study UID to the description of its cell
    */ 
   public Map<String,TlCellDesc> getCells( PatientFolderDataSource dsource ) {
      Map<String,TlCellDesc> cells= new HashMap<>();

      // The pointer is saved so it can be restored after the loop, leaving callers at their
      // original position in the repetition.
      int oldPtr= dsource.getRepeatPointer( null );
      for( int ptr= 0; ptr<dsource.getRepeatCount( null ); ptr++ ) {
         dsource.setRepeatPointer( null, ptr );
         TlCellDesc tcd= new TlCellDesc( this, dsource );
         // Cells are keyed by study UID, so a UID repeated in the data keeps only its last cell.
         cells.put( tcd.m_styiuid, tcd );
      }
      dsource.setRepeatPointer( null, oldPtr );
      return cells;
   }

    /**
     * Returns an HTML fragment representing this LayoutPart.
     * 
     * @param width
     *           the entire available layout width
     * @param mode
     *           the operating mode
     * @param dataSource the editorPanel's associated datasource, 
     *           must be a PatientFolderDataSource
     * @param formMode type of instance of the editorPanel 
     * @return an HTML source to display in the browser
     */
    public String getNonXmlEditingHtml(String width, OperatingMode mode,
                                      LayoutDataSource dataSource, String formMode) {
        StringBuilder body= new StringBuilder(1024);

        String tag= getID();        
        body.append(
           "<div id=\""+tag+"\" class=\"tlBox\"></div>\n"
           +"<SCRIPT>" );

        body.append( "\n\tvar timeLine= new Timeline('"+tag+"');\n\tvar tc;" );
        
        // Any other data source throws, and none of the markup built so far is returned.
        if( dataSource instanceof PatientFolderDataSource ) {
           PatientFolderDataSource dsource= (PatientFolderDataSource)dataSource;           
           String baseStudy= dsource.getBaseStudy();
           // get UIDs and info for all table cells
           Map<String,TlCellDesc> cells= getCells( dsource );                       
           
           // the cells
           for( TlCellDesc cell: cells.values() ) {
              body.append( "\n\ttc = new IMTimelineCell( "+cell.toJSON()+");" );
              body.append( "\n\ttimeLine.addObject( tc );" );
           }

           // once loaded: set the actual study and render
           body.append( "\n\taddLoadEvent(function(){ "
                 + "timeLine.setActual( '"+ cells.get( baseStudy ).m_cellid +"' );"
                 + "timeLine.render();"
                 + "}, 2);" 
           );
           // when only local data is shown, fetch remote data once loaded
           if( dsource.isLocalOnly() )
           body.append( "\n\taddLoadEvent(function(){ "
                 + "timeLine.fetchRemote( '"+ baseStudy +"' );"
                 + "}, 3);" 
           );
           String iframeID = this.getProperty( IFRAME, "" );
           if( iframeID.length()>0 ) {
              body.append( "\n\ttimeLine.iframeID=\""+iframeID+"\";" );
           }
           
        } else throw new RuntimeException(
              "TimeLineCell incompatible with datasource "
              +dataSource.getClass().getName() );
                        
        body.append("\n</SCRIPT>\n\n");
        return body.toString();
    }

    /**
     * Returns an XML section describing this LayoutPart.
     */
    @Override
    public String generateXML(String indent) {
       return generateXML( indent, TAG );
    }

    /**
     * Returns an HTML form to edit this LayoutPart's properties.
     * 
     * @param formName name of the HTML form to return
     * @param session currrent IMSession
     * @return an HTML form 
     */
    @Override
    public String getPropertiesForm(String formName, IMSession session) {
       return getPropertiesForm( formName, session, VALIDPROPS, PROPSLIST, null );
    }

    /**
     * Parses XML describing this LayoutPart.
     */
    @Override
    public void parseXML(String tag, BufferedReader xml)
       throws IMException {
       parseXML( tag, xml, TAG );
    }
    
}
