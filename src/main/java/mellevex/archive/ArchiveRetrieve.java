package mellevex.archive;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * Retrieves studies from the archives: a cases.RetrieveFromArchive task a study, with -r when it
 * is recalled although it is staged already.
 */
public class ArchiveRetrieve
{
    private final IMSession m_session;
    private final IMScriptContext m_context;
    private final boolean m_recall;

    public ArchiveRetrieve(IMSession session, IMScriptContext context, String destination, boolean recall)
    {
        m_session = session;
        m_context = context;
        m_recall = recall;
    }

    /**
     * Queues the retrieve of each study (study UID to archive device). Returns the studies that
     * could not be queued, or null when all were.
     */
    public Properties getStudies(Properties studiesAndDevices)
    {
        Properties failed = new Properties();
        for (String study : studiesAndDevices.stringPropertyNames())
        {
            String command = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".RetrieveFromArchive -s \"" + study
                           + "\" -d \"" + studiesAndDevices.getProperty(study) + "\"" + (m_recall ? " -r" : "")
                           + (m_session.regID == null ? "" : " -u \"" + m_session.regID + "\"");
            if (m_context.createChildTask("ARCHIVE_RETRIEVE", command, "class") == null)
            {
                failed.setProperty(study, studiesAndDevices.getProperty(study));
            }
        }
        return failed.isEmpty() ? null : failed;
    }
}
