package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.tables.Result;
import mellevex.tables.SingleRowResult;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds studies on the archives and DICOM peers of the system. A device is asked through the
 * program DICOM_QUERY (its words, then the device): query lines "(gggg,eeee) [value]" in, the
 * asked tags of each matching study out, studies separated by an empty line.
 */
public class StudyFinder
{
    /** Archive find mode: every archive is asked until one knows the study. */
    public static final int ARFM_AUTO = 0;

    private static final Pattern LINE = Pattern.compile("\\(([0-9A-Fa-f]{4},[0-9A-Fa-f]{4})\\) \\[(.*)\\]");

    /** The devices that offer a service (DevServ: Arch an archive, ARtv DICOM query/retrieve). */
    public static List<String> getDevices(String service) throws SQLException
    {
        List<String> devices = new ArrayList<>();
        PreparedStatement st = IMEnv.getDB().prepareStatement("select DEVICE from " + IMEnvBase.getEnv("DEVSERVTBL")
                + " where SERVICE=? order by DEVICE");
        st.setString(1, service);
        ResultSet rs = st.executeQuery();
        while (rs.next())
        {
            devices.add(rs.getString(1));
        }
        st.close();
        return devices;
    }

    /**
     * The studies of a device that match the filters (field id to filter string), each with the
     * values of the fields that have a DICOM tag; DATE joins the study date and time as the
     * study table keeps it.
     */
    public static List<Properties> queryDevice(IMFieldManager fm, String device, Properties filters, String[] fields) throws IMException
    {
        StringBuilder query = new StringBuilder(fm.getDicomQuery(filters));
        for (String colid : fields)
        {
            String tag = fm.getDicomTag(colid);
            if (tag != null && tag.length() > 0 && !filters.containsKey(colid))
            {
                query.append("DATE".equals(colid) ? "(0008,0020) []\n(0008,0030) []\n" : "(" + tag + ") []\n");
            }
        }
        List<String> cmd = new ArrayList<>(Arrays.asList(IMEnvBase.getEnv("DICOM_QUERY").trim().split("\\s+")));
        cmd.add(device);
        List<Properties> studies = new ArrayList<>();
        try
        {
            Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            try (OutputStream os = p.getOutputStream())
            {
                os.write(query.toString().getBytes(StandardCharsets.UTF_8));
            }
            Properties tags = new Properties();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)))
            {
                for (String line = in.readLine(); line != null; line = in.readLine())
                {
                    Matcher m = LINE.matcher(line.trim());
                    if (m.matches())
                    {
                        tags.setProperty(m.group(1).toUpperCase(), m.group(2));
                    }
                    else if (line.trim().length() == 0 && !tags.isEmpty())
                    {
                        studies.add(toFields(fm, tags, fields));
                        tags = new Properties();
                    }
                }
            }
            if (!tags.isEmpty())
            {
                studies.add(toFields(fm, tags, fields));
            }
            if (p.waitFor() != 0)
            {
                throw new IMException("Query of " + device + " failed: exit code " + p.exitValue());
            }
        }
        catch (java.io.IOException | InterruptedException e)
        {
            throw new IMException("Query of " + device + " failed: " + Helper.throwable2String(e));
        }
        return studies;
    }

    private static Properties toFields(IMFieldManager fm, Properties tags, String[] fields)
    {
        Properties study = new Properties();
        for (String colid : fields)
        {
            String tag = fm.getDicomTag(colid);
            String value = "DATE".equals(colid) && tags.containsKey("0008,0020")
                           ? tags.getProperty("0008,0020") + "_" + tags.getProperty("0008,0030", "")
                           : tag == null ? null : tags.getProperty(tag.toUpperCase());
            if (value != null && value.length() > 0)
            {
                study.setProperty(colid, value);
            }
        }
        return study;
    }

    /** The study as the first archive that knows it gives it; no row when none does. */
    public static Result getArchiveResultSYUI(String study, String[] fields, int mode) throws IMException
    {
        IMFieldManager fm = (IMFieldManager) IMBaseFieldManager.DEFAULTFIELDMANAGER;
        Properties filters = new Properties();
        filters.setProperty("SYUI", study);
        try
        {
            for (String device : getDevices("Arch"))
            {
                List<Properties> found = queryDevice(fm, device, filters, fields);
                if (!found.isEmpty())
                {
                    return new SingleRowResult(found.get(0), fields);
                }
            }
        }
        catch (SQLException e)
        {
            throw new IMException(Helper.throwable2String(e));
        }
        return new SingleRowResult(null, fields);
    }
}
