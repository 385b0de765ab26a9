/*
 * Task script that deletes the report of one study, given its Study Instance UID, a reason and an
 * optional user on the command line. parseArguments stores the -s, -r and -u values in the shared
 * Properties, and runCommand later reads them back, checks the two required ones and passes all
 * three to StudyRemover. The other methods supply the display name, a study label for the key 1PST
 * and the one resource the task claims.
 */
package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DeleteReport extends IMScript
{
    /**
     * Class-wide logger used by runCommand to report missing arguments.
     */
    static Syslog genLogger = new Syslog("DeleteReport",
            0,
            IMEnvBase.getEnv("LOG_FACILITY"));

    protected boolean parseArguments(
                                    String [] argv,
                                    Properties props)
    {
        if (argv == null) return false;
        boolean bResult = true;
                              
        try
        {
            // Each letter followed by a colon takes a value, so "-s 1.2.3 -r duplicate" stores
            // study "1.2.3" and reason "duplicate" in props.
            GetOpt go = new GetOpt(argv, "r:s:u:");

            String option = null;

            while (null != (option = go.getNextOption()))
            {
                if ("s".equals(option))
                {
                    props.setProperty("study", go.getArgument());
                    continue;
                }

                if ("r".equals(option))
                {
                    props.setProperty("reason", go.getArgument());
                    continue;
                }

                if ("u".equals(option))
                {
                    props.setProperty("user", go.getArgument());
                    continue;
                }

                // An option not handled above marks parsing as failed, but the loop keeps reading,
                // so later options are still stored.
                bResult = false;
            }

            if (0 != go.getError())
            {
                bResult = false;
            }
        }
        catch (Throwable t)
        {
            bResult = false;
        }
       
        return bResult;
    }

    protected int runCommand(
                            Properties props,
                            int nRetries,
                            IMScriptContext context)
    {
        String studyUid = props.getProperty("study");
        String reason   = props.getProperty("reason");
        String user     = props.getProperty("user");

        if (studyUid == null)
        {
            genLogger.syslog(3, "Missing argument: Study Instance UID");
            return -1;
        }
        
        if (reason == null)
        {
            genLogger.syslog(3, "Missing argument: Reason to delete report");
            return -1;
        }

        try
        {
            // The user may be null here, since only study and reason are checked. True maps to 0
            // and false to 1. A null Boolean would throw on booleanValue and also end as 1 through
            // the catch.
            boolean bResult = StudyRemover.rmiDeleteReports(null, studyUid, reason, user).booleanValue();
            return bResult ? 0 : 1 ;
        }
        catch (Throwable t)
        {
            Helper.ERRORLOG("DeleteReport", "Exception when deleting report of "
                    + studyUid + ": " + Helper.throwable2String(t));
            return 1;
        }
    }

    protected String getDisplayName(Properties props)
    {
        return "Deletes the report of a study";
    }
    
    protected String getProperty(String key, Properties props)
    {
        // Labels the task with the study UID, or "Unknown study" when -s was not given. Every
        // other key goes to the base class.
        if ("1PST".equals(key))
        {
            return props.getProperty("study", "Unknown study");
        }
        else 
        {
            return super.getProperty(key, props);
        }
    }
    
    protected List<String> getResources(Properties props)
    {
        List <String> idList = new ArrayList <String> ();
        
        // Only the database is listed; no disk resource is claimed.
        idList.add("System.DB");

        return idList;
    }
}
