package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.util.Properties;

/**
 * Describes the columns of a table: their ids, the table they come from, their names and how a
 * value is shown.
 */
public interface FieldManager
{
    String[] getFields();

    String getTableName(String fidNoGroup);

    /** The column a field is stored in. */
    String getDbName(String fid);

    String getUiName(String fid);

    /** The SQL condition of a filter string on a field, " AND (...)". */
    String getFilterAndClause(String filter, String fid, String qualifier) throws IMException;

    boolean isSortable(String fid);

    boolean isFilterable(String fid);

    String display(String val, String fid, Result result, Properties params, IMSession session);

    String display(String[] val, String fid, Result result, Properties params, IMSession session);
}
