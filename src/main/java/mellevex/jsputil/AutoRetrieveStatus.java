package mellevex.jsputil;

/**
 * Whether the priors of a study are to be retrieved now (PriorToolbox.checkStudyStatus).
 */
public enum AutoRetrieveStatus
{
    /** The study is not in the database (yet). */
    NOT_IN_DB,
    /** Its status is below RetrievePriorOrderStatus. */
    NO_AUTORETRIEVE,
    DO_AUTORETRIEVE
}
