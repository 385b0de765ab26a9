/*
 * Manages per-user canned report templates kept on disk as file pairs: a ".tmplt" text body and a
 * ".prp" property file in the user's report_templates directory. The manager scans that directory
 * and loads each template into a map keyed by name. The nested report class reads, creates or
 * saves one pair and renders itself as a JavaScript constructor call. Each write or delete is
 * followed by DotcomToolbox.proliferateFile on the affected path. A static helper rewrites
 * UTF-8-marked query strings into the legacy URL encoding.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CannedReportManager
{
  public static final String UTF8PREFIX = "encode_mode=utf8&";
  static final String TMPLT = ".tmplt";
  static final String PRP = ".prp";
  /**
   * Both extensions of a template pair; deleteTemplate walks this array so that both files go
   * together.
   */
  private final static String[] EXTS = { TMPLT, PRP };

  public static class CannedReport implements Serializable
  {
    private static final long serialVersionUID = 1L;

    public static final String MODALITIES = "modalities";

    String[] getModalities() { return m_props.getValues( MODALITIES ); }

    private String m_content;
    private IMProperties m_props;
    private final String m_user;
    private final String m_name;

    /**
     * Loads an existing pair and fails if the template text cannot be read. A missing property
     * file is created on the spot. Its modalities are seeded from the viewer profile's
     * "ReportTemplates" block, where a value such as "CT|MR" becomes {"CT","MR"}. The new file is
     * then written and proliferated, so later loads read it back.
     */
    CannedReport( String user, String name )
    {
      m_user = user; m_name = name;

      String fn = getCRDir( m_user ) + "/" + name + TMPLT;
      m_content = Helper.readTextFile( fn );
      if ( m_content == null )
        throw new RuntimeException( "Referring to a non-existing canned report: " + fn );

      m_props = new IMProperties();
      String prop_fn = getCRDir( m_user ) + "/" + name + PRP;
      if ( !( new File( prop_fn ).exists() ) )
      {
        ViewerProfileManager vpm = new ViewerProfileManager( user );
        if ( vpm.profileExists )
        {
          ViewerProfileManager.PropertyMap pmap = vpm.getSettingsForBlock( "ReportTemplates" );
          if ( pmap != null && pmap.containsKey( name ) )
          {
            String modalities_string = (String) pmap.get( name );
            String[] modalities = modalities_string.split( "\\|" );
            m_props.setValues( MODALITIES, modalities );
          }
        }
        m_props.recWrite( prop_fn );
        DotcomToolbox.proliferateFile( prop_fn );
      }
      else
        m_props.recRead( prop_fn );
    }

    /**
     * Builds a report only in memory; nothing reaches disk until save() is called.
     */
    CannedReport( String user, String name, String content )
    {
      m_user = user;
      m_content = content;
      m_props = new IMProperties();
      m_name = name;
    }

    public String getProperty( String n ) { return m_props.getProperty( n ); }
    public void setProperty( String n, String v ) { m_props.setProperty( n, v ); }
    public void setProperty( String n, String[] vs ) { m_props.setValues( n, vs ); }

    public String getContent() { return m_content; }

    /**
     * Paths go through fileInDir, so a name that resolves outside the template directory throws
     * before anything is written.
     */
    public void save()
    {
      File path = getCRDir( m_user );

      File template = fileInDir( path, m_name + TMPLT );
      Helper.writeTextFile( template.getAbsolutePath(), m_content );
      DotcomToolbox.proliferateFile( template.getAbsolutePath() );

      File props = fileInDir( path, m_name + PRP );
      m_props.recWrite( props.getAbsolutePath() );
      DotcomToolbox.proliferateFile( props.getAbsolutePath() );
    }

    /**
     * Yields a JavaScript expression rather than a JSON object, for example new CannedReport(
     * "chest", "...", {...} ).
     */
    public String toJSON()
    {
      return 
        "new CannedReport( " + 
        JSHelper.toJSON( m_name ) + ", " + 
        JSHelper.toJSON( m_content ) + ", " +
        JSHelper.toJSON( m_props ) + " )";
    }
  }
  
  // Re-encodes a UTF-8 marked query string with the legacy URL encoding
  public static String toLegacy( String input )
  {
    // Input without the marker is returned unchanged. Otherwise each '&'-separated part is decoded
    // as UTF-8 and re-encoded with Helper.URLEncode, and every part gets a leading '&'. For
    // example, "encode_mode=utf8&a=b" becomes "&a=b".
    if ( !input.startsWith( UTF8PREFIX ) )
      return input;
    
      String[] ss = input.substring( UTF8PREFIX.length() ).split( "&" );
      StringBuilder sb = new StringBuilder();
      for ( String s : ss )
      {
        int eqPos = s.indexOf( '=' );
        // a part without '=', an empty one too, is kept as it stands
        if ( eqPos < 0 )
        {
          sb.append( "&" + Helper.URLEncode( Helper.URLDecodeUTF8( s ) ) );
          continue;
        }
        // Only the first '=' splits the part, so "k=x=y" keeps "x=y" as its value.
        String key = Helper.URLDecodeUTF8( s.substring( 0, eqPos ) );
        String value = Helper.URLDecodeUTF8( s.substring( eqPos + 1 ) );
        sb.append( "&" + Helper.URLEncode( key ) + "=" + Helper.URLEncode( value ) );
      }
      return sb.toString();
  }

  public static void deleteTemplate( String user, String template )
  {
    File path = getCRDir( user );

    for ( String ext : EXTS )
    {
      File file = fileInDir( path, template + ext );
      // Proliferation runs for each extension whether or not that file existed.
      file.delete();
      DotcomToolbox.proliferateFile( file.getAbsolutePath() );
    }
  }

  /**
   * Compares canonical paths and throws unless the target lies strictly inside dir. For example,
   * "../x.tmplt" or a name that resolves to dir itself is rejected.
   */
  private static File fileInDir( File dir, String name )
  {
    File file = new File( dir, name );
    try
    {
      String base = dir.getCanonicalPath();
      String target = file.getCanonicalPath();
      if ( !target.startsWith( base + File.separator ) )
        throw new RuntimeException( "Invalid canned report name: " + name );
    }
    catch ( IOException e )
    {
      throw new RuntimeException( e );
    }
    return file;
  }

  public final static File getCRDir( String userId )
  {
    if ( userId == null || userId.length() == 0 )
      throw new RuntimeException( "invalid call with null/empty user" );

    // The user's home is created by the external tools script when it is missing; the
    // report_templates subdirectory itself is not created here.
    File home = new File( IMEnvBase.getEnv( "USERS_DATA" ) + "/" + userId );
    if ( !home.exists() )
    {
      String[] command =
      {
          IMEnvBase.getEnv( "TOOLS_HOME" ) + "/32kusers.sh",
          "create",
          "-u",
          userId
      };
      Helper.runCommand( command, null );
    }

    return new File( home, "report_templates" );
  }
  
  private final String m_user;
  private final Map< String, CannedReport> m_reportMap;

  public CannedReportManager( String user )
  { this( user, true ); }

  /**
   * With readCannedReports false, the map stays empty until collectTemplates is called.
   */
  public CannedReportManager( String user, boolean readCannedReports )
  {
    m_user = user;
    m_reportMap = new HashMap< String, CannedReport >();
    
    if ( readCannedReports )
      collectTemplates();
  }

  public CannedReport createTemplate( String name, String content )
  {
    return new CannedReport( m_user, name, content );
  }

  public void collectTemplates()
  {
    // Clearing first means the map reflects only what is on disk now, so templates deleted since
    // the last scan disappear.
    m_reportMap.clear();
    File templateDir = getCRDir( m_user );
    if ( templateDir.exists() )
    {
      final String TEMPLATE = ".tmplt";
      File[] templateFiles = templateDir.listFiles( new FilterNames( TEMPLATE, 2 ) );
      for ( File template_file : templateFiles )
      {
        String filename = template_file.getName();
        // Strips the suffix, so "chest.tmplt" is stored under "chest".
        String name = filename.substring( 0, filename.length() - TEMPLATE.length() );
        m_reportMap.put( name, new CannedReport( m_user, name ) );
      }
    }
  }

  public Set< String > getTemplateNames()
  {
    // Returns the map's live key set, which changes when collectTemplates runs again.
    return m_reportMap.keySet();
  }
  
  public CannedReport getCR( String name )
  { return m_reportMap.get( name ); }
}
