package mellevex.jsputil;

import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

/**
 * DICOM query/retrieve of studies from the peers of the system.
 */
public class QRToolbox
{
    /**
     * Queues the retrieve of a study (or one series when given) from a peer to a destination
     * (SELF: this device), as a cases.QRRetrieve task.
     */
    public static void retrieveStudy(IMScriptContext c, String study, String destination, String source, String series,
                                     String user) throws IMGeneralException
    {
        String command = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".QRRetrieve -s \"" + study
                       + "\" -f \"" + source + "\" -t \"" + destination + "\""
                       + (series == null ? "" : " -e \"" + series + "\"") + (user == null ? "" : " -u \"" + user + "\"");
        if (c.createChildTask("QR_RETRIEVE", command, "class") == null)
        {
            throw new IMGeneralException("Retrieve of " + study + " from " + source + " could not be queued");
        }
    }
}
