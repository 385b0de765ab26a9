/*
 * Handles the release of a study's database entry. For type STUDYDB and event RELEASED, it reads
 * every file name the object table holds for the study and drops the "database" referrer from each
 * file's OBJECTFILE reference counter. parseArguments stores -e, -t, -i (as "study") and the -x
 * flag. runCommand validates them, can confirm that the STUDYDB counter has no referrers, then
 * runs the query. The counter keys it builds, studyUid/FNAME, have the same form that the object
 * file release handler splits at its first slash.
 */
package cases;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
    Handles study database entry release.
    Removes the database reference from each object file of the study.
 */
public class OnStudyDbReleased extends IMScript
{
    static Syslog genLogger = new Syslog("onstudydbreleased",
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
            // -e, -t and -i take values, and -x is a bare flag that sets check_existence.
            GetOpt go = new GetOpt(argv, "e:t:i:x");
            String option = null;
            while(null != (option = go.getNextOption()))
            {
                if ("e".equals(option))
                {
                    props.setProperty("event", go.getArgument());
                    continue;
                }

                if ("t".equals(option))
                {
                    props.setProperty("type", go.getArgument());
                    continue;
                }       

                if ("i".equals(option))
                {
                    props.setProperty("study", go.getArgument());
                    continue;
                }       

                if ("x".equals(option))
                {
                    props.setProperty("check_existence", "true");
                    continue;
                }

                // Reached only for an option that no branch above handles. Parsing fails there
                // only when GetOpt reports an error, and no error check follows the loop.
                if (0 != go.getError()) bResult = false;
            }
        }
        catch (Throwable t) { bResult = false; }       
        return bResult;
    }

    protected int runCommand(
                            Properties props,
                            int nRetries,
                            IMScriptContext context)
    {
        int nResult            =  0;
        String event           = props.getProperty("event");
        String type            = props.getProperty("type");
        String studyUid        = props.getProperty("study");
        boolean bCheckExistence = "true".equals(props.getProperty("check_existence"));

        // All three values are required. A missing value, a type other than STUDYDB or an event
        // other than RELEASED returns -3.
        if (event == null || type == null || studyUid == null)
        {
            genLogger.syslog(3, "Missing arguments: ["
                + event + "/" + type + "/" + studyUid + "]");
            return -3;
        }
        if ( ! "STUDYDB".equals(type)) 
        {
            genLogger.syslog(3, "Invalid argument: [" + type + "]");
            return -3;
        }
        if ( ! event.equals("RELEASED"))
        {
            genLogger.syslog(3, "Invalid argument: [" + event + "]");
            return -3;
        }
        if ( bCheckExistence)
        {
            ReferenceCounter ref = new ReferenceCounter(
                                            type,
                                            studyUid);

            // If the counter loads and still has referrers, the entry was re-created, so the run
            // returns 0 without releasing anything. Otherwise it goes on.
            if (ref.load())
            {
                if (ref.referrers().hasMoreElements())
                {
                    genLogger.syslog(6, "Reference counter late-release canceled: "
                                + type + "/" + studyUid
                                + " has been re-created");

                    return 0;
                }
            }

            genLogger.syslog(6, "Reference counter late-release: " + type + "/" + studyUid);
        }
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                                            "select FNAME from "
                                            + IMEnvBase.getEnv("OBJECTTBL") 
                                            + " where STYIUID=?"))
        {
            stmt.setString(1, studyUid);
            // For each row, such as FNAME "IMG1" of study "1.2.3", the counter "OBJECTFILE" /
            // "1.2.3/IMG1" loses its "database" referrer. The result of removeReference is not
            // checked, so one failed removal does not stop the rest.
            ResultSet rset = stmt.executeQuery();
            while(rset.next())
            {
                ReferenceCounter.removeReference(
                        "OBJECTFILE",
                        studyUid + "/" + rset.getString("FNAME"),
                        "database");
            }
            rset.close();
        }
        catch(Throwable t)
        {
            // Any throwable from the query or the loop is logged and gives 1. Referrers already
            // removed before it stay removed.
            genLogger.syslog(3, "Exception: " + Helper.throwable2String(t));
            nResult = 1;
        }
        return nResult;
    }

    protected String getDisplayName(Properties props)
    {
        return "Releases Study Database entry";
    }
    
    protected String getProperty(String key, Properties props)
    {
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
        
        // Only the database is claimed, since no files are touched here.
        idList.add("System.DB");

        return idList;
    }
}
