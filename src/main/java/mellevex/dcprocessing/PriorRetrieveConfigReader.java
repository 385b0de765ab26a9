package mellevex.dcprocessing;

import mellevex.util.IMProperties;

import java.io.File;

/**
 * Keeps the prior retrieve rules of one file, read again when the file has changed.
 */
public class PriorRetrieveConfigReader
{
    private final String m_path;
    private long m_lastModified = -1;
    private PriorRetrieveConfig m_config = new PriorRetrieveConfig(new IMProperties());

    public PriorRetrieveConfigReader(String path)
    {
        m_path = path;
    }

    /** Reads the file when it has changed (or gone) since it was last read. */
    public synchronized void checkAndLoad()
    {
        File f = new File(m_path);
        long modified = f.exists() ? f.lastModified() : 0;
        if (modified != m_lastModified)
        {
            IMProperties props = new IMProperties();
            if (f.exists())
            {
                props.recRead(m_path);
            }
            m_config = new PriorRetrieveConfig(props);
            m_lastModified = modified;
        }
    }

    public synchronized PriorRetrieveConfig getConfiguration()
    {
        return m_config;
    }
}
