/*
 * Describes the two columns of the UserFilterLists table: user id and filter name. The constructor
 * registers one DBFieldDescriptor per id with a localized label and VR, and passes the table name
 * to the superclass as a one-element array. getFields and its static variant return the ids in
 * column order, and every field is CHAR in UserFilterLists. All fields sort; only LITM, which is
 * not one of its two ids, is refused for filtering.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.descriptor.DBFieldDescriptor;
import mellevex.tables.Result;
import mellevex.util.LocalizedMessage;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

public class UserFilterListFieldManager extends IMFieldManager {
    String[] m_fid;
    /**
     * Column count; m_fid, vr and tl are all sized from it, so adding a column means raising it
     * and filling all three arrays.
     */
    private static int COLNUM = 2;

    public UserFilterListFieldManager() {
        super(IMEnvBase.getEnv("FIELDSTBL"),
              IMEnvBase.getEnv("TYPESTBL"),
              new String[] {
              "UserFilterLists"
        });
        m_filterMode = 0;
        m_fieldDescriptors = new Hashtable<>();

        m_fid = new String[COLNUM];
        String[] vr = new String[COLNUM];
        String[] tl = new String[COLNUM];

        m_fid[0] = "LUSR";
        m_fid[1] = "LLST";

        tl[0] = LocalizedMessage.getSimpleMessage("USERFILTERLISTFIELD_USER_ID");
        tl[1] = LocalizedMessage.getSimpleMessage("USERFILTERLISTFIELD_FILTER_NAME");

        vr[0] = "ui";
        vr[1] = "LO";

        String dbname = "";
        String dbtype = "";
        String dicomtag = "";
        String defsort = "";
        String modflag = "";
        Set<String> tables = new HashSet<String>();
        tables.add("UserFilterLists");
        String length = "64";
        int maxLen = 0;

        // Each descriptor gets empty db name and type, tag, sort and modify flag, the shared table
        // set and length "64"; only id, label and VR vary.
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
     * Builds a new manager on every call, repeating the label lookups, and returns its id array.
     */
    public static String[] getFields(IMSession session) {
        UserFilterListFieldManager ufl = new UserFilterListFieldManager();
        return ufl.getFields();
    }

    public String getIMDbType(String fid) {
        return "CHAR";
    }

    @Override
    public String getTableName(String fidNoGroup) {
        return "UserFilterLists";
    }

    /**
     * Only the array overload is overridden here, so single values go through the inherited
     * display; an array shows its first element, or a non-breaking space when null.
     */
    @Override
    public String display(String[] val, String fid, Result result, Properties params, IMSession session) {
        if (val == null) {
            return "&nbsp;";
        }
        return display(val[0], fid, result, params, session);
    }

    @Override
    public boolean isSortable(String fid) {
        return true;
    }

    @Override
    public boolean isFilterable(String fid) {
        if ("LITM".equals(fid)) {
            return false;
        }
        return true;
    }

}
