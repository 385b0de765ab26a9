package mellevex.types.number;

import mellevex.types.IMType;

/**
 * Attachment numbers: the objects of a study that are attachments (documents) rather than images.
 */
public class IMTypeATNM extends IMType
{
    /** The condition on OBJECTTBL that selects the attachments. */
    public static String isAttachmentClause()
    {
        return "ISATTACH='yes'";
    }
}
