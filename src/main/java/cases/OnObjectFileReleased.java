/*
 * Handles the release of an object file reference, where the id has the form studyUID/fileName.
 * For type OBJECTFILE and event RELEASED it removes that file from the study's data directory and
 * undoes its bookkeeping. parseArguments fills the Properties from -t, -e, -i and the -x flag, and
 * runCommand reads them back. runCommand can re-check the reference counter first, then deletes
 * the file, drops the STUDYDIR reference, deletes the object table row, refreshes the study from
 * that table, and starts a study synchronization for non-order studies. A failed step stops the
 * run with 1, and bad arguments return -1.
 */
package cases;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dotcom.StudySynchronizer;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
    Handles OBJECTFILE RELEASED event
 */
public class OnObjectFileReleased extends IMScript
{
    protected boolean parseArguments(
                                    String [] argv,
                                    Properties props)
    {
        if (argv == null) return false;
        boolean bResult = true;
                              
        try
        {
            // -t, -e and -i take values, while -x is a bare flag stored as check_existence=true.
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
        String event   = props.getProperty("event");
        String type    = props.getProperty("type");
        String object  = props.getProperty("id");
        // Only the exact string "true", which is what -x stores, enables the check. An absent
        // property gives false.
        boolean bCheckExistence = "true".equals(props.getProperty("check_existence"));

        // Check if the event type and id are ok
        //
        if ( ! "OBJECTFILE".equals(type)
             || ! "RELEASED".equals(event)
             || object == null)
        {
            Helper.ERRORLOG("OnObjectFileReleased", "Invalid argument: Type: " + type
                        + "; Event: " + event
                        + "; Object: " + object);
            return -1;
        }

        // If existence check requested, make sure reference is gone
        //
        if (bCheckExistence)
        {
            // The OBJECTFILE counter for this id is reloaded. If it loads and still has referrers,
            // the object was re-created, so the run returns 0 and deletes nothing. If it fails to
            // load or has no referrers, the release goes ahead.
            ReferenceCounter ref = new ReferenceCounter(type, object);

            if (ref.load())
            {
                if (ref.referrers().hasMoreElements())
                {
                    Helper.INFOLOG("Reference counter late-release canceled: "
                                + type + "/" + object
                                + " has been re-created");

                    return 0;
                }
            }

            Helper.INFOLOG("Reference counter late-release: " + type + "/" + object);
        }

        // Get Study UID and file name from the encoded object name
        //
        int nSeparator = object.indexOf('/');

        // The id is split at the first slash, so "1.2.3/sub/IMG1" gives study "1.2.3" and file
        // "sub/IMG1". An id with no slash returns -1, while a leading slash passes with an empty
        // study UID.
        if (nSeparator == -1)
        {
            Helper.ERRORLOG("OnObjectFileReleased", "Invalid object: " + object);
            return -1;
        }

        String strStudyInstanceUID = object.substring(0, nSeparator);
        String strFileName = object.substring(nSeparator + 1);

        // Get study path
        //
        String strStudyDirectory = RepositoryHandler.getLocation(RepositoryHandler.DATA,
                                                         strStudyInstanceUID);

        // Without a data location the run returns -1 before anything is touched.
        if (strStudyDirectory == null)
        {
            Helper.ERRORLOG("OnObjectFileReleased", "Study directory does not exist: " + strStudyInstanceUID);
            return -1;
        }
        
        // Order status is read before the file, reference and row are removed. It is used only at
        // the end, to decide whether synchronization starts.
        boolean bIsOrder = StudyToolbox.isOrder(strStudyInstanceUID);

        // Delete the object file from the study top directory
        //
        File file = new File(strStudyDirectory + "/" + strFileName);

        // A file that is already missing is not an error, so a repeated run still goes on to clear
        // the reference and the row. Only an existing file that cannot be deleted returns 1.
        if (file.exists())
        {
            if (! file.delete())
            {
                Helper.ERRORLOG("OnObjectFileReleased", "Object file could not be deleted: "
                                + strStudyDirectory + "/" + strFileName);
                return 1;
            }
        }

        // Release STUDYDIR reference to this file
        //
        if (! ReferenceCounter.removeReference(
                    "STUDYDIR",
                    strStudyInstanceUID,
                    strFileName))
        {
            // The STUDYDIR counter of the study lists this file name as a referrer. If removing it
            // fails, the run returns 1 with the file already deleted.
            Helper.ERRORLOG("OnObjectFileReleased", "Removing " + strFileName + " reference from "
                        + "STUDYDIR/" + strStudyInstanceUID + " failed");
            return 1;
        }
        
        // Delete the object entry from the object table
        //
        // Both values are bound as parameters, and only the table name comes from OBJECTTBL. A
        // delete that matches no row still counts as success.
        try (PreparedStatement deleteObjectEntry = IMEnv.getDB().prepareStatement(
                                            "delete from " + IMEnvBase.getEnv("OBJECTTBL")
                                            + " where STYIUID=?"
                                            + " AND FNAME=?"))
        {
            deleteObjectEntry.setString(1, strStudyInstanceUID);
            deleteObjectEntry.setString(2, strFileName);
            deleteObjectEntry.executeUpdate();
        }
        catch (SQLException sqle)
        {
            Helper.ERRORLOG("OnObjectFileReleased", "Removing object table entry for "
                            + strStudyInstanceUID + "/" + strFileName + " failed: "
                            + Helper.throwable2String(sqle));
            return 1;
        }
        
        // Update the study from the object table
        RegisterDicomFile.updateStudyOnObjectTable(strStudyInstanceUID);
        
        // For non-order studies, synchronize study
        //
        if ( ! bIsOrder)
        {
            // Order studies skip synchronization. The object table row is already gone and the
            // study already updated before this task starts.
            StudySynchronizer.startTask(context, strStudyInstanceUID, true);
        }
        
       return 0;
    }

    /**
        Returns a string representation of the object. 
     */
    protected String toPrintString(Properties props)
    {
        // Missing values print as "-", so the text never shows null.
        String type = props.getProperty("type", "-");
        String event = props.getProperty("event", "-");
        String object = props.getProperty("id", "-");

        return "Handles 'object file released' event: Type: " + type + "; Event: "
                        + event + "; object: " + object;
    }

    protected String getDisplayName(Properties props)
    {
        return "Releases object file";
    }
    
    protected String getProperty(String key, Properties props)
    {
        if ("1PST".equals(key))
        {
            String id = props.getProperty("id");
            String studyUid = null;

            try
            {
                // A missing id makes indexOf throw, which the empty catch turns into "Unknown
                // study". The check sep > 0 needs a non-empty prefix: "1.2.3/IMG1" gives "1.2.3",
                // while "/IMG1" gives "Unknown study".
                int sep = id.indexOf('/');

                if (sep > 0)
                {
                    studyUid = id.substring(0, sep);
                }
            }
            catch (Throwable t)
            {
            }

            return studyUid == null ? "Unknown study" : studyUid;
        }
        else 
        {
            return super.getProperty(key, props);
        }
    }

    protected List<String> getResources(Properties props)
    {
        List <String> idList = new ArrayList <String> ();
        
        // Both disk and database are claimed, because the run deletes a file and a table row.
        idList.add("System.DISK");
        idList.add("System.DB");

        return idList;
    }
}
