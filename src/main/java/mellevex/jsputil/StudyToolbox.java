package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Questions about studies, answered from the study table.
 */
public class StudyToolbox
{
    /**
     * Whether the study's entry is an order (ISORDER is 'yes'). An unknown study is none.
     */
    public static boolean isOrder(String studyUid)
    {
        try
        {
            PreparedStatement st = IMEnv.getDB().prepareStatement("select ISORDER from "
                    + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
            st.setString(1, studyUid);
            ResultSet rs = st.executeQuery();
            boolean bOrder = rs.next() && "yes".equals(rs.getString(1));
            rs.close();
            st.close();
            return bOrder;
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("StudyToolbox", "isOrder(" + studyUid + "): " + Helper.throwable2String(e));
            return false;
        }
    }
}
