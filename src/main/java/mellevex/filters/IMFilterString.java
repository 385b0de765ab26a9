package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter string made of a list of IMFilterStringPart objects.<br>
 * ! at the beginning marks entire filter negation<br>
 * ^ means the "starts with" search<br>
 * ~ means the "contains" search<br>
 * ; delimits the parts of the list<br>
 * The search style is wrapped as &lt;searchfilter[!][^~]&gt;part;part&lt;/searchfilter&gt;
 */
public class IMFilterString
{

	
	//same as CBSIGNS
	public static final int IS = 0;
	public static final int BEGINS = 1;
	public static final int LIKE = 2;
	/**
	 * Each negated constant equals its plain counterpart plus 3.
	 */
	public static final int ISNOT = 3;
	public static final int BEGINSNOT = 4;
	public static final int LIKENOT = 5;

	private static final String SEARCHFILTERPREFIX = "<searchfilter";
	private static final String SEARCHFILTERSUFFIX = "</searchfilter>";

	protected boolean                   m_isSelectStyle = true;
	protected boolean                   m_isGloballyNegated;
	protected int                       m_globalStrictness;
	protected boolean                   m_isInUse = false;

	/**
	 * the list of IMFilterStringPart objects
	 */
	List<IMFilterStringPart> m_fspList = new ArrayList<IMFilterStringPart>();
    
    /** 
     * returns the search filter string mode 
     * */
	public static final boolean isFilterSearchStyle( String filterString )
    {
        // Null, empty and a lone "!" are handled first. This guarantees that charAt(1) below is
        // only reached on strings of at least two characters.
        if ( filterString == null || filterString.length() == 0 || "!".equals( filterString ))
            return true;
        char c = filterString.charAt( 0 ) == '!'? filterString.charAt( 1 ) : filterString.charAt( 0 );
        // "!^abc" tests '^' and is search style. The <searchfilter...> wrapper counts whatever its
        // first character is.
        return c == '~' || c == '^' || ( filterString.startsWith( SEARCHFILTERPREFIX ) && filterString.endsWith( SEARCHFILTERSUFFIX ) );
    }

	/**
	 * generates SQL clause for this search string - to be inserted inside the SQL/imSQL query string <br>
	 * @return returns the value in format ' AND (filterValue)' or ' AND NOT (filterValue)' if negated </br>
	 * " AND 1=1" if filter is not in use
	 */
	public String getSQLClause( String tableName, boolean isImsql )
	{
		// An always-true condition, so callers can append the result unchanged.
		if ( !m_isInUse ) return " AND 1=1";

		StringBuffer filter = new StringBuffer( "" );

		IMFilterStringPart fsp;
		for ( int i = 0; i < m_fspList.size(); i++ )
		{
			fsp = m_fspList.get(i);
			// Parts are ORed, and negation applies to the whole group: negated parts a and b give
			// " AND NOT ((a) OR (b))".
			if ( filter.length() > 0 ) filter.append( " OR " );
			filter.append( "(" + fsp.getSQLClause( tableName, isImsql ) + ")" );
		}

		if ( m_isGloballyNegated )
		 return " AND NOT (" + filter.toString() + ")";

		return " AND (" + filter.toString() + ")";
	}

    /** generates QR clause for this object;<br>
     * uses getQRClause() of the IMFilterStringPart object if only one is present,
     * returns null for names containing '_'
     */
	public String getQRClause( String tableName, boolean isImsql )
	{
		if ( !m_isInUse ) return "(" + tableName + ") []\n";
        if ( tableName.indexOf( "_" ) > -1 ) return null;    //don't allow tables
        // Only a single-part filter gets a real QR clause. Several parts give the same empty
        // clause as an unused filter.
        if ( m_fspList.size() == 1 ) return m_fspList.get(0).getQRClause( tableName, isImsql );

		return "(" + tableName + ") []\n";
	}

	/**
	 * @return true if the filter is used
	 */
	public boolean isInUse()
	{
		return m_isInUse;
	}

	/**
	 * initializes the filter from the given filter string
	 * @param filterString the string which contains parsable filter string
	 * @throws IMException thrown in case of syntax parse error
	 */
	public void parseFilterString( String filterString ) throws IMException
	{
		m_isInUse = false;
		m_fspList.clear();

		if ( filterString == null ) return;

		// After this, the first character is '"', so these inputs take the select-style branch
		// below and keep the filter in use.
		if ( filterString.length() == 0 || "!".equals( filterString ) )
			filterString+= "\"\""; //to enable search "is empty"

		m_isInUse = true;
        
        if ( isFilterSearchStyle( filterString )) {

            m_isSelectStyle = false;

            boolean justStrictness =
                    !(filterString.startsWith( SEARCHFILTERPREFIX ) &&
                            filterString.endsWith( SEARCHFILTERSUFFIX ));

            // Worked example: "<searchfilter!~>a;b</searchfilter>" unwraps to "!~>a;b". Negation
            // leaves "~>a;b", LIKE leaves ">a;b", and skipping '>' leaves "a;b".
            if ( !justStrictness )
                filterString = filterString.substring( SEARCHFILTERPREFIX.length(),
                        filterString.length() - SEARCHFILTERSUFFIX.length() );

            m_isGloballyNegated = filterString.startsWith( "!" );
            if ( m_isGloballyNegated ) filterString = filterString.substring( 1 );

            m_globalStrictness = filterString.startsWith( "~" )? IMFilterString.LIKE :
                    (filterString.startsWith( "^" ) ? IMFilterString.BEGINS : IMFilterString.IS);
            // IS carries no sign, so there is nothing to strip.
            if ( m_globalStrictness != IS ) filterString = filterString.substring( 1 );

            if ( !justStrictness )
                filterString = filterString.substring( 1 ); // skip the closing '>' of the prefix
            else if ( filterString.length() == 0 ) {
                m_isInUse = false;
                return;
            }
        }
        else {
            m_isSelectStyle     = true;
            m_globalStrictness  = IS;
            m_isGloballyNegated = false;
            if ( filterString.startsWith( "!" )) {
                m_isGloballyNegated = true;
                filterString = filterString.substring( 1 );
            }
        }

        // Each part parse returns the unconsumed rest of the string. It must shorten the string,
        // or this loop never ends.
        while ( filterString.length() > 0 )
		{
			IMFilterStringPart filterStringPart = new IMFilterStringPart( this );
			try
			{
				filterString = filterStringPart.parseFilterStringPart( filterString );
			}
			catch ( IMException ime )
			{
				Helper.DEBUG( "IMFilterString.parseFilterString", "error: "+ime.getMessage() );
				// Parts added before the failing one stay in the list, and m_isInUse stays true.
				throw ime;
			}

			m_fspList.add( filterStringPart );
		}
	} //parseFilterString()

	public String toString()
	{
		return generateFilterString();
	}

	/**
	 * @return filter search string which will be accepted by parseFilterString()
	 */
	public String generateFilterString()
	{
		IMFilterStringPart fsp;

		if ( !m_isInUse ) return "";

		StringBuilder out = new StringBuilder( "" );

		if ( m_isSelectStyle ) {
            for ( int i = 0; i < m_fspList.size(); i++ ) {
                fsp = m_fspList.get( i );
                if ( out.length() > 0 ) out.append( ";" );
                out.append( fsp.generateFilterStringPart() );
            }
            // For example, a negated select-style filter with parts a and b gives "!a;b".
            return ( m_isGloballyNegated? "!" : "" ) + out.toString();
        }
        else {
            // Search style is always written in wrapped form. A parsed "^abc" regenerates as
            // "<searchfilter^>abc</searchfilter>".
            out.append( SEARCHFILTERPREFIX );
            if ( m_isGloballyNegated ) out.append( "!" );
            out.append( IMFilter.CBSIGNS[ m_globalStrictness ]);
            out.append( ">" );
            boolean first = true;
            String part = null;
            for ( int i = 0; i < m_fspList.size(); i++ ) {
                fsp = m_fspList.get( i );
                if ( !first ) out.append( ";" );
                part = fsp.generateFilterStringPart();
                first = false;
                out.append( part );
            }
            return out + SEARCHFILTERSUFFIX;
        }
    } //generateFilterString()

	/**
	 * @return true if filter results will be inverted
	 */
	public boolean isNegated()
	{
		return m_isGloballyNegated;
	}

	public void setNegated( boolean negated )
	{
		m_isGloballyNegated = negated;
	}

	/**
	 * There is no range check. generateFilterString() indexes CBSIGNS with this value, so only
	 * 0..5 are valid there.
	 */
	public void setStrict( int strict )
	{
		m_globalStrictness = strict;
	}

	public int getStrictness()
	{
		return m_globalStrictness;
	}

	/**
	 * adds a IMFilterStringPart object into the list of the ones in use
	 * @param filterStringPart the object to be added
	 */
	public void addFilterStringPart( IMFilterStringPart filterStringPart )
    {
        // Adding a part puts the filter in use, even right after clear().
        m_isInUse = true;
        m_fspList.add( filterStringPart );
    }

    /**
	 * @return array of all the IMFilterStringPart objects in this filter
	 */
	public IMFilterStringPart[] getFilterStringParts()
	{
		// The returned array is a fresh copy; changing it does not change the filter.
		return m_fspList.toArray(new IMFilterStringPart[0] );
	}

	public void setSelectStyle( boolean selectStyle )
	{
		this.m_isSelectStyle = selectStyle;
	}

	public boolean isSelectStyle()
	{
		return m_isSelectStyle;
	}

	public void clear()
	{
		// Restores the same state as a newly constructed object.
		m_isSelectStyle     = true;
		m_isGloballyNegated = false;
        m_isInUse           = false;
		m_globalStrictness  = IS;
		m_fspList.clear();
	}
}

/*EOF*/
