package mellevex.filters;

import mellevex.types.IMType;
import mellevex.util.LocalizedMessage;

import java.util.Map;
import java.util.Properties;

/**
 * Base class of the search filters; builds the filter checkboxes shown on the screen
 */
public class IMFilter
{
	/**
	 * CBNAMES and CBSIGNS are parallel arrays, so index i gives both the label key and the sign.
	 * Indexes 0-2 are the plain modes and 3-5 the same modes negated, so adding 3 negates a mode.
	 * IMFilterString's IS..LIKENOT use these same indexes.
	 */
	public static final String [] CBNAMES = new String[6];
	public static final String [] CBSIGNS = new String[6];
	static
	{
		//strictness
		CBNAMES[0]="MELLEVEX_IMFILTER_SEARCHIS";
		CBNAMES[1]="MELLEVEX_IMFILTER_SEARCHSTARTSWITH";
		CBNAMES[2]="MELLEVEX_IMFILTER_SEARCHCONTAINS";
		//negation
		CBNAMES[3]="MELLEVEX_IMFILTER_SEARCHISNOT";
		CBNAMES[4]="MELLEVEX_IMFILTER_SEARCHNOTSTARTSWITH";
		CBNAMES[5]="MELLEVEX_IMFILTER_SEARCHNOTCONTAINS";

		//strictness
		CBSIGNS[0]="";
		CBSIGNS[1]="^";
		CBSIGNS[2]="~";
		//negation
		CBSIGNS[3]="!";
		CBSIGNS[4]="!^";
		CBSIGNS[5]="!~";
	}
	
	protected final static String SEARCHNEGATED = LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTER_SEARCHNEGATED");

	public static final int FILTER_MODE_NORMAL = 0;
	public static final int FILTER_MODE_QR = -20;

	protected int m_filterMode;
    
	/** get CB id from the parameters given */
	
	public static String getCBName( String filterMode, String colID, int idx )
	{
		// For example, getCBName("qf", "0LED", 4) gives "f0LEDqfCB_4". The checkbox image takes
		// the same id plus "_img".
		return "f" + colID + filterMode + "CB_" + idx;
	}

	/** get the spark part of checkbox-table - to be printed on the screen */
	
	public static String getCBPart( String filterMode, String colID, int selectedIdx )
	{
		StringBuilder out = new StringBuilder( "<table cellspacing=0 cellpadding=0><tr>" );

		StringBuilder scripts = new StringBuilder();

		// There is one column per strictness. Row j=0 holds the plain mode and row j=1 the negated
		// mode (offset 3), so column 1 holds indexes 1 and 4.
		for ( int i = 0; i < CBNAMES.length / 2; i++ )//three columns
		{
		out.append ( "<td>" );
		for ( int j = 0; j < 2; j++ )                 //two rows
		{
			int offset = j * 3;
			// In "sel" mode only the first column (is / is not) is rendered.
			if ((!"sel".equals(filterMode)) || (i == 0)) {
				String name = IMFilter.getCBName(filterMode, colID, i + offset);
				out.append ("<INPUT type=hidden name=\""+"\" id=\""+name+"\" value=true style='display:none'>")
					.append ("<a href='javascript:toggleFilter(\""+filterMode+"\", \""+colID+"\", "+(i+offset)+")' class='filterCBlink' ")
					.append ("onkeypress='handleCBKeyPress(event, \""+filterMode+"\", \""+colID+"\", "+(i+offset)+")'>")
					.append ("<img src='' class='filterCBimg' id='"+name+"_img'></a>");
				
		   		// Only the checkbox whose index equals selectedIdx is initialised as selected. The
		   		// scripts are emitted after the closing table, so the ids they refer to already
		   		// exist when they run.
		   		scripts.append ("(new CheckboxHandler( '"+filterMode+"', '"+colID+"', "+(i+offset)+" )).init("+(selectedIdx==(i+offset))+", '"+LocalizedMessage.getSimpleMessage( CBNAMES[i+offset])+"');\n");

		   		if ( j==0 ) out.append ("<br>");
			}
		}
		out.append ( "</td>\n");
		}

		out.append ( "</tr></table>");
		return
	        out.toString() +
	        "<SCRIPT>" +
	        "\n" +
	        scripts +
	        "</SCRIPT>\n";
	}

	public static void setDefaultSearchMode( String colID, String mode )
	{
		IMType.setFieldConfProperty( colID, "defaultSearchFilterMode", mode );
	}

	public static int getDefaultSearchMode( String colID )
	{
		int mode = IMType.getTypeForColid( colID ).getDefaultSearchFilterMode();
		// the per-field configuration overrides the type's default
		try
		{
			// A missing property reaches parseInt as null and throws, so it keeps the type's
			// default, just as an unparsable value does.
			mode = Integer.parseInt( IMType.getFieldConfProperty( colID, "defaultSearchFilterMode", null ) );
		}
		catch ( Throwable t ) {}
		return mode;
	}

	/** registers the default-searchfilter-mode for given colID */

	protected static String getRegisterFilterScript( String colID )
	{
		return
			"<SCRIPT>" +
			"registerFilterCBHandler( \"" + colID + "\", " + getDefaultSearchMode( colID ) + " );" +
			"</SCRIPT>\n"
		;
	}

	public IMFilter( int filterMode )
	{
		m_filterMode = filterMode;
	}

    /**
     * Creates a form element for the filter
     * @param name the element name to get element from request object
     * @param colID the column id for which the filter is being created
     * @param value The default value of form element
     * @param dotcomSpecials properties from the request object
     * @return generated html for the visual form presentation
     */
    
	public String input( String name, String colID, String value, Properties dotcomSpecials )
	{
		// Subclasses must override input() and process(); the base class never handles them.
		throw new RuntimeException( "this shouldn't have happened :[" );
	}

    /**
     * Process the filter which comes from outside of QueryResultObject
     * @param htmlName see prototype of input() method above
     * @param p request parameters
     * @param dotcomSpecials properties from the request object
     * @return the processed filter
     */
	
	public String process( String htmlName, Map<String, String[]> p, Properties dotcomSpecials )
	{
        throw new RuntimeException( "this shouldn't have happened :[" );
	}

}

/*EOF*/
