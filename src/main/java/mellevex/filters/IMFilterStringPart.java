package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

/**
 * One value of an IMFilterString, matched with the strictness of its parent filter.
 */
public class IMFilterStringPart
{
	protected int    m_strictness;
	protected String m_value = "";

	public IMFilterStringPart( IMFilterString parent )
	{
		m_strictness = parent.getStrictness();
	}

	/**
	 * parses one part - plain text up to ';' or a quoted value - from the beginning of the string
	 * @return the rest of the string after the delimiting ';'
	 * @throws IMException thrown for a missing closing quote or text after the closing quote
	 */
	public String parseFilterStringPart( String s ) throws IMException
	{
		if ( !s.startsWith( "\"" ) )
		{
			int end = s.indexOf( ';' );
			m_value = end < 0 ? s : s.substring( 0, end );
			return end < 0 ? "" : s.substring( end + 1 );
		}

		StringBuilder value = new StringBuilder();
		int i = 1;
		for ( ; i < s.length() && s.charAt( i ) != '"'; i++ )
		{
			// \" and \\ stand for the character itself
			if ( s.charAt( i ) == '\\' && i + 1 < s.length() && "\"\\".indexOf( s.charAt( i + 1 ) ) > -1 ) i++;
			value.append( s.charAt( i ) );
		}
		if ( i >= s.length() )
			throw new IMException( LocalizedMessage.getSimpleMessage( "MELLEVEX_IMFILTER_ERROR_UNTERMINATED_QUOTE" ) );
		m_value = value.toString();

		String rest = s.substring( i + 1 );
		if ( rest.length() == 0 ) return rest;
		if ( rest.charAt( 0 ) != ';' )
			throw new IMException( LocalizedMessage.getSimpleMessage( "MELLEVEX_IMFILTER_ERROR_AFTER_QUOTE" ) );
		return rest.substring( 1 );
	}

	/**
	 * @return the part in the form parseFilterStringPart() accepts, quoted where plain text would be misread
	 */
	public String generateFilterStringPart()
	{
		if ( m_value.length() > 0 && "!^~<".indexOf( m_value.charAt( 0 ) ) < 0 && !m_value.matches( ".*[;\"\\\\].*" ) )
			return m_value;
		return "\"" + m_value.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + "\"";
	}

	/**
	 * @return SQL condition of this part on the given column
	 */
	public String getSQLClause( String column, boolean isImsql )
	{
		if ( m_strictness == IMFilterString.IS )
			return m_value.length() == 0 ? "(" + column + "='' OR " + column + " IS NULL)"
					: column + "='" + Helper.sqlEncode( m_value ) + "'";

		// backslash is the LIKE escape character, so it is escaped for LIKE before the SQL literal
		String pattern = Helper.sqlEncode( m_value.replace( "\\", "\\\\" ) ).replace( "%", "\\%" ).replace( "_", "\\_" );
		return column + " LIKE '" + ( m_strictness == IMFilterString.LIKE ? "%" : "" ) + pattern + "%'";
	}

	/**
	 * @return the DICOM query line of this part for the given attribute tag
	 */
	public String getQRClause( String tag, boolean isImsql )
	{
		String value = m_strictness == IMFilterString.LIKE ? "*" + m_value + "*"
				: ( m_strictness == IMFilterString.BEGINS ? m_value + "*" : m_value );
		return "(" + tag + ") [" + value + "]\n";
	}
}

/*EOF*/
