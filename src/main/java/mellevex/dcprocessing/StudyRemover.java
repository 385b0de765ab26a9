package mellevex.dcprocessing;

import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Removal of study parts, also on behalf of other devices.
 */
public class StudyRemover
{
    static Syslog genLogger = new Syslog("StudyRemover", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    /**
     * Deletes the reports of a study (report rows whose SRCSTUDY is the study) and logs who
     * deleted them and why.
     */
    public static Boolean rmiDeleteReports(RMISubstitute.RMIContext context, String studyUid,
                                           String reason, String user) throws SQLException
    {
        PreparedStatement st = IMEnv.getDB().prepareStatement("delete from "
                + IMEnvBase.getEnv("REPORTTBL") + " where SRCSTUDY=?");
        st.setString(1, studyUid);
        int count = st.executeUpdate();
        st.close();
        genLogger.syslog(5, count + " report(s) of study " + studyUid + " deleted by "
                         + (user == null ? "unknown user" : user) + ", reason: " + reason);
        return Boolean.TRUE;
    }
}
