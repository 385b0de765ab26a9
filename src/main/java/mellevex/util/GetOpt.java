package mellevex.util;

/**
 * Command line option parser in the manner of POSIX getopt. The option string lists the option
 * letters; a letter followed by ':' takes an argument ("-s 1.2.3" or "-s1.2.3"). Letters
 * without argument may be grouped ("-xv"). Parsing stops at the first word that is not an
 * option, and after "--".
 */
public class GetOpt
{
    public static final int ERR_UNKNOWN_OPTION = 1;
    public static final int ERR_MISSING_ARGUMENT = 2;

    private final String[] m_argv;
    private final String m_options;
    private int m_index = 0;
    private int m_charIndex = 0;
    private String m_argument;
    private int m_error = 0;

    public GetOpt(String[] argv, String options)
    {
        m_argv = argv;
        m_options = options;
    }

    /**
     * Returns the next option letter, "?" for an unknown option or a missing argument (getError
     * then tells which), or null when no option is left.
     */
    public String getNextOption()
    {
        m_argument = null;
        if (m_charIndex == 0)
        {
            if (m_index >= m_argv.length)
            {
                return null;
            }
            String word = m_argv[m_index];
            if ("--".equals(word))
            {
                m_index++;
                return null;
            }
            if (!word.startsWith("-") || word.length() < 2)
            {
                return null;
            }
            m_charIndex = 1;
        }
        String word = m_argv[m_index];
        char c = word.charAt(m_charIndex++);
        boolean wordDone = m_charIndex >= word.length();
        int pos = m_options.indexOf(c);
        if (c == ':' || pos < 0)
        {
            next(wordDone);
            m_error = ERR_UNKNOWN_OPTION;
            return "?";
        }
        if (pos + 1 < m_options.length() && m_options.charAt(pos + 1) == ':')
        {
            if (!wordDone)
            {
                m_argument = word.substring(m_charIndex);
                next(true);
            }
            else if (m_index + 1 < m_argv.length)
            {
                m_argument = m_argv[m_index + 1];
                m_index += 2;
                m_charIndex = 0;
            }
            else
            {
                next(true);
                m_error = ERR_MISSING_ARGUMENT;
                return "?";
            }
        }
        else
        {
            next(wordDone);
        }
        return String.valueOf(c);
    }

    private void next(boolean wordDone)
    {
        if (wordDone)
        {
            m_index++;
            m_charIndex = 0;
        }
    }

    /** The argument of the option last returned, or null. */
    public String getArgument()
    {
        return m_argument;
    }

    /** 0, or the last error met: ERR_UNKNOWN_OPTION or ERR_MISSING_ARGUMENT. */
    public int getError()
    {
        return m_error;
    }
}
