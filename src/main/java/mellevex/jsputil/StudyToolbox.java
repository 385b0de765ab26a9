package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.TreeSet;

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

    /**
     * Writes the study open information of a study for the viewer of a media, an IMPB file with
     * Study, Files (one a line: the given ones, else all of the study's objects) and PbR (the
     * PbR file's name, when there is one).
     */
    public static void generateBlueLineSRs(String studyUID, TreeSet<String> elements, File dest, File pbrFile, File coercionFile)
        throws SQLException
    {
        TreeSet<String> files = elements;
        if (files == null)
        {
            files = new TreeSet<String>();
            PreparedStatement st = IMEnv.getDB().prepareStatement("select FNAME from "
                    + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=?");
            st.setString(1, studyUID);
            ResultSet rs = st.executeQuery();
            while (rs.next())
            {
                files.add(rs.getString(1));
            }
            st.close();
        }
        IMProperties props = new IMProperties();
        props.setProperty("Study", studyUID);
        props.setProperty("Files", String.join("\n", files));
        if (pbrFile != null)
        {
            props.setProperty("PbR", pbrFile.getName());
        }
        props.recWrite(dest.getAbsolutePath());
    }
}
