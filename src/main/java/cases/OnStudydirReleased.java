/*
 * Handles the release of a study directory, removing the study from this device. For type STUDYDIR
 * and event RELEASED, runCommand validates the -t, -e, -i and -x values that parseArguments
 * stored, and can re-check the STUDYDIR reference counter. It then asks the next hop toward the
 * study top, if there is one, to remove its reference through a child task. After that it deletes
 * the study's repository resources, data directory and lock file, then its study, object and
 * report rows, and may start a study synchronization. getWatsonMessage turns results into DrWatson
 * messages, throttled by the retry count.
 */
package cases;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
    Handles study directory release: removes the study files
    and the study's database records.
 */
public class OnStudydirReleased extends IMScript
{
    static Syslog genLogger = new Syslog(
            "OnStudydirReleased",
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
            // -t, -e and -i take values, and -x is a bare flag that sets check_existence.
            GetOpt go = new GetOpt(argv, "t:e:i:x");

            String option = null;

            while (null != (option = go.getNextOption()))
            {
                if ("t".equals(option))
                {
                    props.setProperty("type", go.getArgument());
                    continue;
                }

                if ("e".equals(option))
                {
                    props.setProperty("event", go.getArgument());
                    continue;
                }

                if ("i".equals(option))
                {
                    props.setProperty("id", go.getArgument());
                    continue;
                }

                if ("x".equals(option))
                {
                    props.setProperty("check_existence", "true");
                    continue;
                }

                // Unknown options mark failure, but parsing continues so the known ones are still
                // stored.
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
        String type    = props.getProperty("type");
        String event   = props.getProperty("event");
        String study   = props.getProperty("id");
        boolean bCheckExistence = "true".equals(props.getProperty("check_existence"));

        // Check if the event type and id are ok
        //
        if ( ! "STUDYDIR".equals(type)
             || ! "RELEASED".equals(event)
             || study == null)
        {
            // Bad arguments are logged and return -3 before anything is touched.
            genLogger.syslog(3, "Invalid argument: Type: " + type
                        + "; Event: " + event
                        + "; Study: " + study);
            return -3;
        }

        // If existence check requested, make sure reference is gone
        //
        if (bCheckExistence)
        {
            // If the STUDYDIR counter loads and still has referrers, the directory was re-created,
            // so the run returns 0 and removes nothing. A failed load or an empty counter lets the
            // release go ahead.
            ReferenceCounter ref = new ReferenceCounter(type, study);

            if (ref.load())
            {
                if (ref.referrers().hasMoreElements())
                {
                    genLogger.syslog(6, "Reference counter late-release canceled: "
                                + type + "/" + study
                                + " has been re-created");

                    return 0;
                }
            }

            genLogger.syslog(6, "Reference counter late-release: " + type + "/" + study);
        }

            try
        {

        // The study's store state and this device's configuration are needed to find the next hop.
        // A missing device configuration throws IMException, which returns 1 before any file or
        // row is removed.
        StoreState ss = new StoreState(study);

        DotcomDevice ddev = DotcomConfig.selfDevice();

        if (ddev == null)
        {
            throw new IMException("Error getting device configuration from dotcom configuration");
        }

        ss.load();

        // A non-null hop gets a SET_STUDY_PROPERTY child task. For study "1.2.3" and hop "H" it
        // runs the converted CASES_HOME path followed by ".SetStudyPrp -s "1.2.3" -o
        // removereference -H H". A null hop creates no task.
        String nextHop = ss.getNextToStudyTop(ddev);

        if (nextHop != null)
        {
            context.createChildTask(
                        "SET_STUDY_PROPERTY",

                        Helper.convertPathForJavaTask(
                            IMEnvBase.getEnv("CASES_HOME"))

                        + ".SetStudyPrp -s "
                        + "\"" + study + "\""
                        + " -o removereference"

                        + " -H " + nextHop,

                        "class");
        }

        // Order status is read before the study rows are deleted. It is used only to decide
        // synchronization at the end.
        boolean bIsOrder = StudyToolbox.isOrder(study);
        genLogger.syslog(7, "isOrder(" + study + "): " + bIsOrder);

            // Remove the study directories and the lock file
            //
            
            RepositoryHandler.removeResource(RepositoryHandler.DATA, study);
            // The cache holds two entries for a study, the study itself and its name with ".ima"
            // appended, and both are removed. The results of these removals are not inspected.
            RepositoryHandler.removeResource(RepositoryHandler.CACHE, study);
            RepositoryHandler.removeResource(RepositoryHandler.CACHE, study + ".ima");
            RepositoryHandler.removeResource(RepositoryHandler.PROCESSED, study);
            
            // The directory under STUDY_DATA is also removed recursively, in addition to the
            // repository resources above.
            Helper.removeDirectoryRecursively(IMEnvBase.getEnv("STUDY_DATA") + "/" + study);

            // The lock file is LOCK_VAR/r_<study>. Its delete result is ignored, so a lock that is
            // already gone does not stop the run.
            File f = new File(IMEnvBase.getEnv("LOCK_VAR") + "/r_" + study);
            f.delete();
            
            // Delete records from the database tables
            //
            // Study, object and report rows are deleted by separate statements, and reports match
            // on SRCSTUDY rather than STYIUID. An SQLException part way through returns 1 after
            // the files are already gone.
            try (PreparedStatement st = IMEnv.getDB().prepareStatement(
                                        "delete from " + IMEnvBase.getEnv("STUDYTBL")
                                        + " where STYIUID=?"))
            {
                st.setString(1, study);
                st.executeUpdate();
            }

            try (PreparedStatement st = IMEnv.getDB().prepareStatement(
                                "delete from " + IMEnvBase.getEnv("OBJECTTBL")
                                + " where STYIUID=?"))
            {
                st.setString(1, study);
                st.executeUpdate();
            }

            try (PreparedStatement st = IMEnv.getDB().prepareStatement(
                                "delete from " + IMEnvBase.getEnv("REPORTTBL")
                                + " where SRCSTUDY=?"))
            {
                st.setString(1, study);
                st.executeUpdate();
            }
        
            if (! bIsOrder)
            {
                // For non-order studies, synchronize study
                //
                if (DotcomConfig.isParentDbOnly())
                {
                    genLogger.syslog(7, "Start syncstudy for " + study);
                    // Synchronization starts only for a non-order study when the configuration
                    // reports isParentDbOnly.
                    StudySynchronizer.startTask(context, study, true);
                }
            }
        }
        catch (IMException ime)
        {
            // Only IMException and SQLException are caught here and return 1. Other exceptions
            // leave runCommand uncaught.
            genLogger.syslog(3, "Excpetion caught while releasing "
                        + type + " / " + study + " : " + Helper.throwable2String(ime));

            return 1;
        }
        catch (SQLException sqle)
        {
            genLogger.syslog(3, "Excpetion caught while releasing "
                        + type + " / " + study + " : " + Helper.throwable2String(sqle));
            
            return 1;
        }
        
       return 0;
    }

    /**
        Returns a string representation of the object. 
     */
    protected String toPrintString(Properties props)
    {
        String type = props.getProperty("type", "-");
        String event = props.getProperty("event", "-");
        String study = props.getProperty("id", "-");

        return "Handles 'study directory released' event: Type: " + type
                            + "; Event: " + event
                            + "; Study: " + study;
    }

    /**
        Watson messages 
     */
    protected DrWatson getWatsonMessage(Properties props, int nRetries, int nResult)
    {
        // A result of -1 gives a "FAILED" message with id "onstudydirreleased.<study>.failed". A
        // positive result gives an "ERROR" message only when nRetries is a multiple of 10,
        // including 0: study "1.2.3" on retry 10 gets id "onstudydirreleased.1.2.3.10", and retry
        // 7 gets none. Any other result returns null.
        String study = props.getProperty("id", "UNKNOWN_STUDY");
        String msgId = "onstudydirreleased." + study;
        String msg   = "handling study directory released event: "
                            + study;      
        if (nResult == -1)
        {
            return new DrWatson(msgId + ".failed", 1, 0, "FAILED: " + msg);
        }

        if (nResult > 0 && nRetries % 10 == 0)
        {
            return new DrWatson(msgId + "." + nRetries, 1, 0,
                            "ERROR: " + msg + " [Retry #" + nRetries + "]");
        }
        return null;
    }

    protected String getDisplayName(Properties props)
    {
        return "Releases Study directory";
    }
    
    protected String getProperty(String key, Properties props)
    {
        if ("1PST".equals(key))
        {
            // Labels the task with the study UID, or "Unknown study" when -i was not given.
            return props.getProperty("id", "Unknown study");
        }
        else 
        {
            return super.getProperty(key, props);
        }
    }

    protected List<String> getResources(Properties props)
    {
        List <String> idList = new ArrayList <String> ();
        
        // Only the disk resource is listed.
        idList.add("System.DISK");

        return idList;
    }
}
