package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * User administration helpers of the pages.
 */
public class IMAdminToolbox {

    /**
     * @return the group (AGROUP) of the user's ACCESSTBL row, or null
     */
    public static String getUserGroup(String user) throws SQLException {
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                "SELECT AGROUP FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?")) {
            stmt.setString(1, user);
            ResultSet rs = stmt.executeQuery();
            return rs.next() ? rs.getString("AGROUP") : null;
        }
    }
}
