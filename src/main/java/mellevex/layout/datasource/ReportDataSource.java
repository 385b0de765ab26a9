package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;

import java.sql.Connection;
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
     * Whether the study's report is approved: a row of the report table has the status (ISTI)
     * APPROVED, as the delete-reports list reads it.
     */
    public boolean isReportFinal()
    {
        try (PreparedStatement st = IMEnv.getDB().prepareStatement("select 1 from " + DBLayoutFactory.reportTable + " where "
                + IMBaseFieldManager.staticGetDbName("SSUI") + "=? and " + IMBaseFieldManager.staticGetDbName("ISTI") + "=?"))
        {
            st.setString(1, m_uid);
            st.setString(2, "APPROVED");
            return st.executeQuery().next();
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The parts of a study's reports: each REPORTTBL row of the study names an IMPB file of the
     * study's folder, an external report when it holds external=yes, else an interpretation
     * (intid, text, figure, recdate, rectime, typeid, soundreference, sriuid; externals text,
     * recdate, rectime, author, title). A null connection is IMEnv.getDB().
     */
    public static DicomReportParts parseDRP(Connection connection, String uid) throws SQLException
    {
        DicomReportParts parts = new DicomReportParts();
        String dir = RepositoryHandler.createLocation(RepositoryHandler.DATA, uid, false);
        try (PreparedStatement st = (connection == null ? IMEnv.getDB() : connection).prepareStatement("select FNAME from "
                + IMEnvBase.getEnv("REPORTTBL") + " where SRCSTUDY=? order by FNAME"))
        {
            st.setString(1, uid);
            ResultSet rs = st.executeQuery();
            while (rs.next())
            {
                IMProperties part = new IMProperties();
                if (rs.getString(1) != null && part.recReadEx(dir + "/" + rs.getString(1)))
                {
                    ("yes".equals(part.getProperty("external")) ? parts.m_externals : parts.m_interpretations).add(part);
                }
            }
        }
        return parts;
    }
}
