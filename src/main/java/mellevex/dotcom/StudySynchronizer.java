package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

/**
 * Synchronization of a study's database entry with the other devices of the system.
 */
public class StudySynchronizer
{
    /**
     * Queues the sync task of a study (SyncStudy of the cases component); bForce adds -f.
     */
    public static void startTask(IMScriptContext context, String studyUid, boolean bForce)
    {
        context.createChildTask("SYNC_STUDY",
                Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"))
                + ".SyncStudy -s \"" + studyUid + "\"" + (bForce ? " -f" : ""),
                "class");
    }
}
