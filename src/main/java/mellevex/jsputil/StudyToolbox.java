package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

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

    /**
     * The values of the fields of a study in the study table (the fields of other tables are left
     * out), or null when the study is not there.
     */
    public static Properties getStudyProperties(String studyUid, String[] fields, IMSession session)
    {
        String table = IMEnvBase.getEnv("STUDYTBL");
        StringBuilder select = new StringBuilder("STYIUID");
        for (String colid : fields)
        {
            java.util.Set<String> tables = IMBaseFieldManager.DEFAULTFIELDMANAGER.getTableNames(colid);
            if (tables != null && tables.contains(table))
            {
                select.append(", ").append(IMBaseFieldManager.DEFAULTFIELDMANAGER.getDbName(colid)).append(" as `").append(colid).append('`');
            }
        }
        try (PreparedStatement st = IMEnv.getDB().prepareStatement("select " + select + " from " + table + " where STYIUID=?"))
        {
            st.setString(1, studyUid);
            ResultSet rs = st.executeQuery();
            if (!rs.next())
            {
                return null;
            }
            Properties props = new Properties();
            for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
            {
                if (rs.getString(i) != null)
                {
                    props.setProperty(rs.getMetaData().getColumnLabel(i), rs.getString(i));
                }
            }
            return props;
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("StudyToolbox", "getStudyProperties(" + studyUid + "): " + Helper.throwable2String(e));
            return null;
        }
    }
}
