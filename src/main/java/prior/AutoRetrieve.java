package prior;

import mellevex.imsession.IMSession;
import mellevex.jsputil.AutoRetrieveStatus;
import mellevex.jsputil.PriorToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

import java.util.Properties;

/**
 * Task script that retrieves the priors of a study (-s), as PriorToolbox.startAutoretrieving
 * queues it: once the study is in the database and its status allows it, the approved priors
 * are retrieved. The task stays queued while the study is not in the database; at the end the
 * study's "autoretrieve" reference is removed.
 */
public class AutoRetrieve extends IMScript
{
    protected boolean parseArguments(String[] argv, Properties props)
    {
        GetOpt go = new GetOpt(argv, "s:");
        String option;
        while (null != (option = go.getNextOption()))
        {
            if (!"s".equals(option))
            {
                return false;
            }
            props.setProperty("study", go.getArgument());
        }
        return go.getError() == 0 && props.containsKey("study");
    }

    protected int runCommand(Properties props, int nRetries, IMScriptContext context)
    {
        String study = props.getProperty("study");
        try
        {
            AutoRetrieveStatus status = PriorToolbox.checkStudyStatus(study);
            if (status == AutoRetrieveStatus.NOT_IN_DB)
            {
                return 1;
            }
            boolean bResult = true;
            if (status == AutoRetrieveStatus.DO_AUTORETRIEVE)
            {
                IMSession rs = new IMSession(null, null);
                bResult = PriorToolbox.doRetrieve(rs, context, study, PriorToolbox.getPriorResultForAutoRetrieve(rs, study));
            }
            ReferenceCounter.removeReference("STUDYDB", study, "autoretrieve");
            return bResult ? 0 : -1;
        }
        catch (Throwable t)
        {
            Helper.ERRORLOG("AutoRetrieve", "Retrieving the priors of " + study + " failed: " + Helper.throwable2String(t));
            return 1;
        }
    }

    protected String getDisplayName(Properties props)
    {
        return "Retrieves the priors of a study";
    }

    protected String getProperty(String key, Properties props)
    {
        return "1PST".equals(key) ? props.getProperty("study") : super.getProperty(key, props);
    }
}
