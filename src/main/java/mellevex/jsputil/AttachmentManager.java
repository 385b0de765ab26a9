package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

/**
 * Who may see the attachments of a document type, and where they are shown, from the shipped
 * CONF/doctypes.rec: &lt;id&gt;.Name, &lt;id&gt;.NoAccess (users, one a line) and &lt;id&gt;.Hidden
 * (locations, one a line). The id 0 is the unknown type.
 */
public class AttachmentManager
{
    /** Access to a document type: allowed, denied to the user, or not shown at the location */
    public enum ACCESS {YES, NO, HIDDEN}

    /** Places attachments are shown */
    public enum LOCATION {THUMBNAILPANEL, PATIENTFOLDER}

    private static IMProperties doctypes()
    {
        IMProperties props = new IMProperties();
        props.recRead(IMEnvBase.getEnv("CONF") + "/doctypes.rec");
        return props;
    }

    public static ACCESS getAccess(String docType, String user, LOCATION location)
    {
        IMProperties props = doctypes();
        if (props.getValueSet(docType + ".NoAccess").contains(user))
        {
            return ACCESS.NO;
        }
        if (props.getValueSet(docType + ".Hidden").contains(location.name()))
        {
            return ACCESS.HIDDEN;
        }
        return ACCESS.YES;
    }

    /** The name of a document type, or null when it is unknown */
    public static String getDoctypeDisplayNameFromID(String docType)
    {
        return doctypes().getProperty(docType + ".Name");
    }
}
