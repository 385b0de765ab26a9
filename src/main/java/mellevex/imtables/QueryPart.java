package mellevex.imtables;

/**
 * A piece of SQL added to a query as it stands, such as a where clause condition.
 */
public class QueryPart
{
	private final String m_sql;

	public QueryPart(String sql)
	{
		m_sql = sql;
	}

	public String toString()
	{
		return m_sql;
	}
}
