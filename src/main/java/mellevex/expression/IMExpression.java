package mellevex.expression;

/**
 * An expression of a calculated field as SQL, and the type of its value: number, string,
 * datetime (in the stored yyyyMMdd_HHmmss form), interval (seconds) or boolean (1 or 0).
 */
public class IMExpression
{
    private final String m_type;
    private final String m_sql;

    IMExpression(String type, String sql)
    {
        m_type = type;
        m_sql = sql;
    }

    public String getType()
    {
        return m_type;
    }

    public String getSQL()
    {
        return m_sql;
    }
}
