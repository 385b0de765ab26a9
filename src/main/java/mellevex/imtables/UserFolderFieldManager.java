/*
 * Describes the columns of the UsersFolders table, taking the field ids from
 * TableParams.getDefaultFields for the folders page instead of a literal list. The constructor
 * pairs each returned id, by position, with one of three localized labels (user id, folder name,
 * number of items) and VRs. It registers a DBFieldDescriptor per id. LITM is typed INT and every
 * other id CHAR, and all fields belong to UsersFolders. display renders values through the IMType
 * chosen from id and VR, and shows a null or empty value as a non-breaking space.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.descriptor.DBFieldDescriptor;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.types.IMType;
import mellevex.util.LocalizedMessage;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

public class UserFolderFieldManager extends IMFieldManager {
    String[] m_fid;

    public UserFolderFieldManager() {
        super(IMEnvBase.getEnv("FIELDSTBL"),
              IMEnvBase.getEnv("TYPESTBL"),
              "UsersFolders");
        m_filterMode = 0;
        m_fieldDescriptors = new Hashtable<>();

        // The loop below indexes tl and vr by position, so this list is expected to hold at most
        // three ids, in the order user id, folder name, item count.
        m_fid = TableParams.getDefaultFields("/cases/folders.jsp", null);

        String[] vr = new String[3];
        String[] tl = new String[3];

        tl[0] = LocalizedMessage.getSimpleMessage("USERFOLDERFIELDMANAGER_USER_ID");
        tl[1] = LocalizedMessage.getSimpleMessage("USERFOLDERFIELDMANAGER_FOLDER_NAME");
        tl[2] = LocalizedMessage.getSimpleMessage("USERFOLDERFIELDMANAGER_NO_ITEMS");

        vr[0] = "ui";
        vr[1] = "LO";
        // IS marks the third column as numeric for the IMType lookup in display, separate from the
        // database type answered by getIMDbType.
        vr[2] = "IS";

        String dbname = "";
        String dbtype = "";
        String dicomtag = "";
        String defsort = "";
        String modflag = "";
        Set<String> tables = new HashSet<String>();
        tables.add("UsersFolders");
        String length = "64";
        int maxLen = 0;

        for (int i = 0; i < m_fid.length; i++) {
            DBFieldDescriptor desc = new DBFieldDescriptor(m_fid[i], dbname, dbtype, tl[i], vr[i], dicomtag, "",
                                                           defsort, modflag, tables, length, maxLen);
            m_fieldDescriptors.put(m_fid[i], desc);
        }
    }

    @Override
    public String[] getFields() {
        return m_fid;
    }

    /**
     * Chooses the database type by id alone: LITM answers INT and any other id, including one not
     * in m_fid, answers CHAR.
     */
    public String getIMDbType(String fid) {
        if ("LITM".equals(fid)) {
            return "INT";
        } else {
            return "CHAR";
        }
    }

    @Override
    public String getTableName(String fidNoGroup) {
        return "UsersFolders";
    }

    @Override
    public String display(String val, String fid, Result result, Properties params, IMSession session) {
        // Null and empty values bypass IMType and render as a non-breaking space.
        if ((val == null) || "".equals(val)) {
            return "&nbsp;";
        } else {
            StringBuffer buff = new StringBuffer();
            buff.append(
                 IMType.getTypeFor(fid, getVR(fid)).displayField(val, fid, result, params, session)
                 );
            return buff.toString();
        }
    }

    @Override
    public String display(String[] val, String fid, Result result, Properties params, IMSession session) {
        if (val == null) {
            return "&nbsp;";
        }
        // Multi-valued input shows only its first element; a null array gives a non-breaking
        // space.
        return display(val[0], fid, result, params, session);
    }

}
