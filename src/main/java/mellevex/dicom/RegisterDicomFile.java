package mellevex.dicom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Keeps a study's entry in line with its object entries.
 */
public class RegisterDicomFile
{
    /**
     * Sets the study's object count from the object table. Returns false when that failed.
     */
    public static boolean updateStudyOnObjectTable(String studyUid)
    {
        try
        {
            PreparedStatement st = IMEnv.getDB().prepareStatement("update "
                    + IMEnvBase.getEnv("STUDYTBL") + " set NUMOFOBJ=(select count(*) from "
                    + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=?) where STYIUID=?");
            st.setString(1, studyUid);
            st.setString(2, studyUid);
            st.executeUpdate();
            st.close();
            return true;
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("RegisterDicomFile", "Updating study " + studyUid + " failed: "
                            + Helper.throwable2String(e));
            return false;
        }
    }
}
