package mellevex.layout.datasource;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.FieldValueProvider;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * A patient folder: the base study's fields, and the studies of its patient (field PAID) by date
 * (DATE) to repeat over, the repeat pointer on the base study.
 */
public class PatientFolderDataSource extends StudyDataSource implements FieldValueProvider
{
    private final String m_baseStudy;
    private Vector<HashMap<String, String>> m_studies;
    private int m_pointer = 0;

    public PatientFolderDataSource(IMSession session, String uid) throws IMException, SQLException
    {
        super(session, uid);
        m_baseStudy = uid;
        m_studies = getStudies(m_row.get("PAID"), uid);
        for (int i = 0; i < m_studies.size(); i++)
        {
            if (uid.equals(m_studies.get(i).get("SYUI")))
            {
                m_pointer = i;
            }
        }
    }

    /** The studies of a patient id (none when empty) and the study uid, by date. */
    private static Vector<HashMap<String, String>> getStudies(String pid, String uid) throws SQLException
    {
        IMBaseFieldManager fields = new IMFieldManager(DBLayoutFactory.studyTable);
        Vector<HashMap<String, String>> studies = new Vector<>();
        try (PreparedStatement st = IMEnv.getDB().prepareStatement("select * from " + DBLayoutFactory.studyTable
                + " where " + fields.getDbName("PAID") + "=? or " + fields.getDbName("SYUI") + "=? order by "
                + fields.getDbName("DATE")))
        {
            st.setString(1, pid == null || pid.isEmpty() ? null : pid);
            st.setString(2, uid);
            ResultSet rs = st.executeQuery();
            while (rs.next())
            {
                studies.add(readRow(fields, rs));
            }
        }
        return studies;
    }

    /** The studies of a patient on this device, by date, for another device. */
    public static Vector<HashMap<String, String>> rmiGetPatientStudies(RMISubstitute.RMIContext context, String pid)
            throws SQLException
    {
        return getStudies(pid, null);
    }

    /**
     * Repeats over the patient's studies on the other devices instead, those held here left out;
     * a device that does not answer is logged and left out.
     */
    @SuppressWarnings("unchecked")
    public void useRemoteStudies()
    {
        List<String> local = new ArrayList<>();
        m_studies.forEach(study -> local.add(study.get("SYUI")));
        Vector<HashMap<String, String>> remote = new Vector<>();
        for (String device : getOtherDevices())
        {
            try
            {
                for (HashMap<String, String> study : (Vector<HashMap<String, String>>) RMISubstitute.invoke(device,
                        getClass().getName(), "rmiGetPatientStudies", m_row.get("PAID")))
                {
                    if (!local.contains(study.get("SYUI"))) remote.add(study);
                }
            }
            catch (IMException e)
            {
                Helper.ERRORLOG("PatientFolderDataSource", "Studies of device " + device + ": " + e.getMessage());
            }
        }
        m_studies = remote;
        m_pointer = 0;
    }

    private static List<String> getOtherDevices()
    {
        List<String> ids = new ArrayList<>(Arrays.asList(DotcomConfig.getDeviceIds()));
        ids.remove(DotcomConfig.selfId());
        return ids;
    }

    /** Whether other devices, whose studies are not shown, are named in the configuration. */
    public boolean isLocalOnly()
    {
        return !getOtherDevices().isEmpty();
    }

    public String getBaseStudy()
    {
        return m_baseStudy;
    }

    /** The value of a field of the study the repeat pointer is on. */
    public String getValue(String colid)
    {
        return m_studies.get(m_pointer).get(colid);
    }

    /** The pointer of a repeating group; the group null is the patient's studies, the only one. */
    public int getRepeatPointer(String group)
    {
        return m_pointer;
    }

    public void setRepeatPointer(String group, int pointer)
    {
        m_pointer = pointer;
    }

    public int getRepeatCount(String group)
    {
        return m_studies.size();
    }
}
