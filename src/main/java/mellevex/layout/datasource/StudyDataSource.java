/*
 * Loads one study row into the inherited row map on construction, then says which table holds a
 * field and writes changed values back by the study's UID. An unknown UID fails construction with
 * an IMException, so no source exists without its row. readRow is shared with
 * PatientFolderDataSource, which reads several study rows with it.
 */
package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The row of one study, found by its UID (field SYUI); its fields are those the fields table
 * gives the study table.
 */
public class StudyDataSource extends DBLayoutDataSource
{
    private final IMBaseFieldManager m_fields = new IMFieldManager(DBLayoutFactory.studyTable);
    protected final String m_uid;

    public StudyDataSource(IMSession session, String uid) throws IMException, SQLException
    {
        super(session, "study", DBLayoutFactory.studyTable);
        m_uid = uid;
        try (PreparedStatement st = IMEnv.getDB().prepareStatement("select * from " + m_table + " where "
                + m_fields.getDbName("SYUI") + "=?"))
        {
            st.setString(1, uid);
            ResultSet rs = st.executeQuery();
            if (!rs.next())
            {
                // No row for the UID: construction stops here.
                throw new IMException("Unknown study " + uid);
            }
            m_row.putAll(readRow(m_fields, rs));
        }
    }

    /** The values of a study row, by field id. */
    static HashMap<String, String> readRow(IMBaseFieldManager fields, ResultSet rs) throws SQLException
    {
        HashMap<String, String> row = new HashMap<>();
        // Every field the manager lists gets an entry, even when its column is null, so the map's
        // keys are the full field list.
        for (String fid : fields.getFields())
        {
            row.put(fid, rs.getString(fields.getDbName(fid)));
        }
        return row;
    }

    public String getTableFor(String fid)
    {
        // Since readRow stores every listed field, any field the manager knows yields the study
        // table; others give null.
        return m_row.containsKey(fid) ? m_table : null;
    }

    /** Stores values, by field id, in the study's row. */
    public void store(Map<String, String> values) throws SQLException
    {
        // With no values there would be no assignment after "set", so no statement is sent.
        if (values.isEmpty())
        {
            return;
        }
        StringBuilder sql = new StringBuilder("update " + m_table + " set ");
        for (String fid : values.keySet())
        {
            // The first assignment follows the space of "set " and gets no comma; each later one
            // follows "?" and does, e.g. "set A=?, B=?".
            sql.append(sql.charAt(sql.length() - 1) == ' ' ? "" : ", ").append(m_fields.getDbName(fid)).append("=?");
        }
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(sql + " where " + m_fields.getDbName("SYUI") + "=?"))
        {
            int i = 1;
            // Values are bound in values() order, which has to match the keySet order used for the
            // columns; the UID fills the last placeholder.
            for (String value : values.values())
            {
                st.setString(i++, value);
            }
            st.setString(i, m_uid);
            st.executeUpdate();
        }
    }
}
