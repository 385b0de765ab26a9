package mellevex.tables;

/**
 * A result that may hold only part of its rows, such as the logs collected from several devices.
 */
public interface Limited
{
    /** The most rows the result holds, or -1 for no limit of its own. */
    int getLimit();

    /** False when rows were left out or a source could not be read. */
    boolean isComplete();

    /** Whether the limit is applied after the rows were fetched. */
    boolean isPostLimit();
}
