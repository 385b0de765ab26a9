package mellevex.imtables;

import java.util.Properties;

/**
 * Turns filter values of fields into the query text of a DICOM query.
 */
public interface DCMFilter
{
    String getDicomQuery(Properties table);
}
