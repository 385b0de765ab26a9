package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

/**
 * The data sources of the layouts, by schema name, and the tables they name.
 */
public class DBLayoutFactory
{
    public static final String studyTable = IMEnvBase.getEnv("STUDYTBL");
    public static final String reportTable = IMEnvBase.getEnv("REPORTTBL");

    /** The source of a schema's one table: schLog the logs, schLog.Archive their archive. */
    public static DBLayoutDataSource getDefaultDBLDS(IMSession session, String schema)
    {
        String table = "schLog".equals(schema) ? IMEnvBase.getEnv("LOGTBL")
                       : "schLog.Archive".equals(schema) ? IMEnvBase.getEnv("LOGARCHIVETBL") : null;
        return new DBLayoutDataSource(session, schema, table);
    }
}
