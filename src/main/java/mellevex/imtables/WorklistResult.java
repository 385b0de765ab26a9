package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

/**
 * The studies of a worklist; a folder's worklist shows the studies of a user's folder.
 */
public abstract class WorklistResult extends Result
{
    public WorklistResult(FieldManager fieldManager, TableParams tableParams, String[] fields)
    {
        super(fieldManager, tableParams, fields);
    }

    public abstract boolean isFolder();
}
