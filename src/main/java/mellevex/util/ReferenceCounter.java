package mellevex.util;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.TreeSet;

/**
 * The set of referrers of one object (STUDYDIR and STUDYDB of a study, OBJECTFILE of
 * "study/file"), kept as one file a counter below REFCOUNT_DIR. When the last referrer is
 * removed the object is released: its release task is queued.
 */
public class ReferenceCounter
{
    private final String m_type;
    private final String m_id;
    private final TreeSet<String> m_referrers = new TreeSet<String>();

    public ReferenceCounter(String type, String id)
    {
        m_type = type;
        m_id = id;
    }

    private File file()
    {
        return new File(IMEnvBase.getEnv("REFCOUNT_DIR") + "/" + m_type + "/"
                        + URLEncoder.encode(m_id, StandardCharsets.UTF_8));
    }

    /**
     * Reads the counter. Returns false when there is none or it cannot be read.
     */
    public boolean load()
    {
        m_referrers.clear();
        try
        {
            for (String line : Files.readAllLines(file().toPath(), StandardCharsets.UTF_8))
            {
                if (line.length() > 0) m_referrers.add(line);
            }
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private boolean save()
    {
        File f = file();
        try
        {
            if (m_referrers.isEmpty())
            {
                Files.deleteIfExists(f.toPath());
            }
            else
            {
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), m_referrers, StandardCharsets.UTF_8);
            }
            return true;
        }
        catch (IOException e)
        {
            Helper.ERRORLOG("ReferenceCounter", "Writing " + f + " failed: " + Helper.throwable2String(e));
            return false;
        }
    }

    public Enumeration<String> referrers()
    {
        return Collections.enumeration(m_referrers);
    }

    public boolean containsReferrer(String referrer)
    {
        return m_referrers.contains(referrer);
    }

    public static synchronized boolean addReference(String type, String id, String referrer)
    {
        ReferenceCounter ref = new ReferenceCounter(type, id);
        ref.load();
        return !ref.m_referrers.add(referrer) || ref.save();
    }

    /**
     * Removes a referrer. Removing the last one releases the object. A referrer that is not
     * there is not an error.
     */
    public static synchronized boolean removeReference(String type, String id, String referrer)
    {
        ReferenceCounter ref = new ReferenceCounter(type, id);
        if (!ref.load() || !ref.m_referrers.remove(referrer))
        {
            return true;
        }
        if (!ref.save())
        {
            return false;
        }
        if (ref.m_referrers.isEmpty())
        {
            return ref.release();
        }
        return true;
    }

    private boolean release()
    {
        String handler = "OBJECTFILE".equals(m_type) ? "OnObjectFileReleased"
                       : "STUDYDIR".equals(m_type) ? "OnStudydirReleased"
                       : "STUDYDB".equals(m_type) ? "OnStudyDbReleased" : null;
        if (handler == null)
        {
            return true;
        }
        String command = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + "."
                       + handler + " -t " + m_type + " -e RELEASED -i \"" + m_id + "\" -x";
        return new IMScriptContext(null, null).createChildTask(m_type + "_RELEASED", command, "class") != null;
    }
}
