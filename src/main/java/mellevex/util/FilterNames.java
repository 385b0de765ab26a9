package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The file names a folder listing keeps: mode 2 those ending in the text, another mode those
 * starting with it.
 */
public class FilterNames implements FilenameFilter
{
    private final String m_text;
    private final int m_mode;

    public FilterNames(String text, int mode)
    {
        m_text = text;
        m_mode = mode;
    }

    public boolean accept(File dir, String name)
    {
        return m_mode == 2 ? name.endsWith(m_text) : name.startsWith(m_text);
    }
}
