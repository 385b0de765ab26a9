package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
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

    /**
     * Whether the study's report is approved: a report of REPORTTBL, not an external one, whose
     * file (IMPB, in the study's folder) has the status (ISTI) APPROVED.
     */
    public boolean isReportFinal()
    {
        String dir = RepositoryHandler.createLocation(RepositoryHandler.DATA, m_uid, false);
        try (PreparedStatement st = IMEnv.getDB().prepareStatement("select FNAME from "
                + IMEnvBase.getEnv("REPORTTBL") + " where SRCSTUDY=?"))
        {
            st.setString(1, m_uid);
            ResultSet rs = st.executeQuery();
            while (rs.next())
            {
                IMProperties report = new IMProperties();
                report.recRead(dir + "/" + rs.getString(1));
                if ("APPROVED".equals(report.getProperty("ISTI")) && !"yes".equals(report.getProperty("external")))
                {
                    return true;
                }
            }
            return false;
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
