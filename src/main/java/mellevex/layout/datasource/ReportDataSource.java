package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * The study whose report a layout shows, and the parts of a study's reports.
 */
public class ReportDataSource extends StudyDataSource
{
    /** The parts of a study's reports: its interpretations and its external reports. */
    public static class DicomReportParts
    {
        public Vector<Properties> m_interpretations = new Vector<>();
        public Vector<Properties> m_externals = new Vector<>();
    }

    public ReportDataSource(IMSession session, String uid) throws IMException, SQLException
    {
        super(session, uid);
    }
}
