/*
 * Reads and adds the notes users write on a study, kept as rows of the table named by NOTETBL.
 * getNotes selects one study's rows ordered by time and then id, and builds a Note from each row.
 * add inserts one row stamped with the current time. Each method prepares and closes its own
 * statement on the IMEnv database connection.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * The notes users write on a study, rows of NOTETBL.
 */
public class StudyNotes
{
    /** One note: its id, who wrote it and when, and its text. */
    public static class Note
    {
        private final int m_id;
        private final String m_userId;
        private final String m_userName;
        private final Timestamp m_timestamp;
        private final String m_text;

        /**
         * Reads only the row the result set is on, so the caller moves the cursor and must have it
         * on a row.
         */
        Note(ResultSet rs) throws SQLException
        {
            m_id = rs.getInt("NOTEID");
            m_userId = rs.getString("USERID");
            m_userName = rs.getString("USERNAME");
            m_timestamp = rs.getTimestamp("TIME");
            m_text = rs.getString("TEXT");
        }

        public int getId()
        {
            return m_id;
        }

        public String getUserId()
        {
            return m_userId;
        }

        public String getUserName()
        {
            return m_userName;
        }

        public Timestamp getTimestamp()
        {
            return m_timestamp;
        }

        public String getText()
        {
            return m_text;
        }
    }

    /** The notes of a study, oldest first. */
    public static Vector<Note> getNotes(String studyUID) throws SQLException
    {
        Vector<Note> notes = new Vector<>();
        // NOTEID breaks ties between notes with the same TIME, so their order stays fixed.
        try (PreparedStatement st = IMEnv.getDB().prepareStatement("select * from "
                + IMEnvBase.getEnv("NOTETBL") + " where STYIUID=? order by TIME, NOTEID"))
        {
            st.setString(1, studyUID);
            ResultSet rs = st.executeQuery();
            while (rs.next())
            {
                notes.add(new Note(rs));
            }
        }
        // An empty vector, not null, when the study has no notes.
        return notes;
    }

    /** Adds a note to a study, written now. */
    public static void add(String studyUID, String userId, String userName, String text) throws SQLException
    {
        try (PreparedStatement st = IMEnv.getDB().prepareStatement("insert into " + IMEnvBase.getEnv("NOTETBL")
                + " (STYIUID, USERID, USERNAME, TIME, TEXT) values (?, ?, ?, ?, ?)"))
        {
            st.setString(1, studyUID);
            st.setString(2, userId);
            st.setString(3, userName);
            // TIME is taken from this machine's clock when the note is added, not passed in by the
            // caller.
            st.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            st.setString(5, text);
            st.executeUpdate();
        }
    }
}
