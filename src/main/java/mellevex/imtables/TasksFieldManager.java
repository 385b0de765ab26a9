/*
 * Describes the columns of a task, subjob or job listing, chosen by the subtype string passed to
 * the constructor. The constructor picks one of three literal tables whose rows hold id, label, VR
 * and database type. It copies the ids into m_fid to fix column order and registers one
 * DBFieldDescriptor per row under its id, with the subtype as the only table. getTableName answers
 * with the subtype for every field. display renders values through the IMType matching the field
 * id and VR, and shows missing values as a non-breaking space.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.descriptor.DBFieldDescriptor;
import mellevex.tables.Result;
import mellevex.types.IMType;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

public class TasksFieldManager extends IMFieldManager {
    String[] m_fid;
    /**
     * Subtype given to the constructor; it is also the table name returned by getTableName and the
     * only entry in each descriptor's table set.
     */
    String m_subType;

    public TasksFieldManager(String subType) {
        super(IMEnvBase.getEnv("FIELDSTBL"),
              IMEnvBase.getEnv("TYPESTBL"),
              subType);

        m_subType = subType;
        m_filterMode = 0;
        m_fieldDescriptors = new Hashtable<>();

        // Each row: field id, label, VR, database type
         final String[][] taskfields = {
            {"1QUE", "Queue", "qu", "CHAR"},
            {"1JID", "Job ID", "ti", "CHAR"},
            {"1SID", "Subjob ID", "td", "CHAR"},
            {"1PRI", "System Priority", "IS", "INT"},
            {"1TID", "Task ID", "LO", "CHAR"},
            {"1DAT", "Creation Time", "DA_TM", "CHAR"},
            {"1JNA", "Job Name", "LO", "CHAR"},
            {"1SCN", "Command Script Name", "LO", "CHAR"},
            {"1COM", "Command", "ST", "CHAR"},
            {"1SNA", "Subjob Name", "LO", "CHAR"},
            {"1TYP", "Type", "LO", "CHAR"},
            {"1BPR", "Base Priority", "IS", "INT"},
            {"1RPR", "Relative Priority", "IS", "INT"},
            {"1RET", "Retry Number", "IS", "INT"},
            {"1RTI", "Next Retry Time", "DA_TM", "CHAR"},
            {"1RES", "Resources", "LT", "CHAR"},
            {"1PPE", "Peer", "LT", "CHAR"},
            {"1PST", "Study UID", "LT", "CHAR"},
            {"1USE", "Initiating User", "LT", "CHAR"}
        };

        // Subjob view: a field id can carry a different VR than in the other views, for example
        // 1SID is td for tasks but LO here, and 1TNO is ts here but tn for jobs, so each view
        // keeps its own rows.
        final String[][] subjobfields = {
            {"1JID", "Job ID", "ti", "CHAR"},
            {"1SID", "Subjob ID", "LO", "CHAR"},
            {"1JNA", "Job Name", "LO", "CHAR"},
            {"1SNA", "Subjob Name", "LO", "CHAR"},
            {"1RPR", "Relative Priority", "IS", "INT"},
            {"1RES", "Resources", "LT", "CHAR"},
            {"1QUE", "Queue", "qu", "CHAR"},
            {"1TNO", "No. of Tasks", "ts", "INT"},
            {"1PRI", "System Priority", "IS", "INT"},
            {"1COM", "Command", "ST", "CHAR"},
            {"1TYP", "Type", "LO", "CHAR"},
            {"1BPR", "Base Priority", "IS", "INT"},
            {"1SCN", "Command Script Name", "LO", "CHAR"},
            {"1PPE", "Peer", "LT", "CHAR"},
            {"1PST", "Study UID", "LT", "CHAR"},
            {"1USE", "Initiating User", "LT", "CHAR"},
            {"1DAT", "Creation Time", "DA_TM", "CHAR"}
        };

        // Job view, also used for any subtype other than exactly Task or Subjob, so new
        // TasksFieldManager("Queue") gets these 15 job columns.
        final String[][] jobfields = {
            {"1JID", "Job ID", "LO", "CHAR"},
            {"1JNA", "Job Name", "LO", "CHAR"},
            {"1QUE", "Queue", "qu", "CHAR"},
            {"1RPR", "Relative Priority", "IS", "INT"},
            {"1BPR", "Base Priority", "IS", "INT"},
            {"1PRI", "System Priority", "IS", "INT"},
            {"1SNO", "No. of Subjobs", "tj", "INT"},
            {"1TNO", "No. of Tasks", "tn", "INT"},
            {"1TYP", "Type", "LO", "CHAR"},
            {"1SCN", "Command Script Name", "LO", "CHAR"},
            {"1RES", "Resources", "LT", "CHAR"},
            {"1PST", "Study UID", "LT", "CHAR"},
            {"1USE", "Initiating User", "LT", "CHAR"},
            {"1PPE", "Peer", "LT", "CHAR"},
            {"1DAT", "Creation Time", "DA_TM", "CHAR"}
        };

        String[][] fields = null;

        // Matching is exact and case-sensitive: "task" or "subjob" falls through to the job
        // fields.
        if ("Task".equals(m_subType)) {
            fields = taskfields;
        } else if ("Subjob".equals(m_subType)){
            fields = subjobfields;
        } else {
            fields = jobfields;
        }

        // The length of m_fid follows the chosen table: 19 ids for Task, 17 for Subjob, 15
        // otherwise.
        int fieldNum = fields.length;
        m_fid = new String[fieldNum];

        for (int i = 0; i < fieldNum; i++ ) {
            m_fid[i] = fields[i][0];
        }

        String dbname = "";
        String dicomtag = "";
        String defsort = "";
        String modflag = "";
        // A single set instance is shared by every descriptor built below.
        Set<String> tables = new HashSet<String>();
        tables.add(m_subType);
        String length = "64";
        int maxLen = 0;

        for (int i = 0; i < m_fid.length; i++) {

            // Column 3 of the row supplies the database type (CHAR or INT), column 1 the label and
            // column 2 the VR; labels here are literal English text, not localized message keys.
            DBFieldDescriptor desc = new DBFieldDescriptor(m_fid[i], dbname, fields[i][3],
                                                           fields[i][1], fields[i][2], dicomtag, "",
                                                           defsort, modflag, tables,
                                                           length, maxLen);
            m_fieldDescriptors.put(m_fid[i], desc);
        }
    }

    @Override
    public String[] getFields() {
        return m_fid;
    }


    @Override
    public String getTableName(String fidNoGroup) {
        return m_subType;
    }

    @Override
    public String display(String val, String fid, Result result, Properties params, IMSession session) {
        if ((val == null) || "".equals(val)) {
            return "&nbsp;";
        } else {
            // The IMType is looked up on each call from the field id and getVR(fid), so the VR,
            // for example DA_TM or IS, decides how the value is formatted.
            return IMType.getTypeFor(fid, getVR(fid)).displayField(val, fid, result, params, session);
        }
    }

    @Override
    public String display(String[] val, String fid, Result result, Properties params, IMSession session) {
        if (val == null) {
            return "&nbsp;";
        }
        // Only the first element of a multi-valued field is shown; a null array gives a
        // non-breaking space.
        return display(val[0], fid, result, params, session);
    }

}
