package mellevex.util;

/**
 * Splits a text at one separator character; empty values between two separators are tokens too.
 */
public class ValTokenizer
{
    private final String m_text;
    private final char m_separator;
    private int m_pos = 0;

    public ValTokenizer(String text, char separator)
    {
        m_text = text;
        m_separator = separator;
    }

    public boolean hasMoreTokens()
    {
        return m_pos < m_text.length();
    }

    public String nextToken()
    {
        int end = m_text.indexOf(m_separator, m_pos);
        end = end < 0 ? m_text.length() : end;
        String token = m_text.substring(m_pos, end);
        m_pos = end + 1;
        return token;
    }
}
