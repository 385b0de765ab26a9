/*
 * Builds the column set for the UsersLists table from the request and a UserList. User id and list
 * name come first, then the item-count column LITM only when the request's cShowSizes value is
 * "true", then one column per action id that UserList reports. Ids, labels and VRs are collected
 * in three parallel lists, one DBFieldDescriptor is registered per id, and the id order becomes
 * m_fid. LITM is typed INT and excluded from sorting and filtering. display renders values through
 * the IMType picked from id and VR.
 */
package mellevex.imtables;

import mellevex.actions.UserList;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.descriptor.DBFieldDescriptor;
import mellevex.tables.Result;
import mellevex.types.IMType;
import mellevex.util.LocalizedMessage;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class UserListFieldManager extends IMFieldManager {
    String[] m_fid;

    public UserListFieldManager(IMSession session, UserList ulm) {
        super(IMEnvBase.getEnv("FIELDSTBL"),
              IMEnvBase.getEnv("TYPESTBL"),
              "UsersLists");
        // Only the exact string "true" adds the LITM column; any other value, including null,
        // leaves it out.
        boolean bShowSize = "true".equals(session.imRequest.getVal("cShowSizes"));
        m_filterMode = 0;
        m_fieldDescriptors = new Hashtable<>();

        // The name and fid arrays are read in step, index i of one matching index i of the other,
        // and the loop below runs for fids.length.
        String[] names = ulm.getActionsNameArray();
        String[] fids = ulm.getActionsFIDarray();

        // uFids, uLabels and vr must grow together, since the descriptor loop reads all three at
        // the same index.
        List<String> uFids = new Vector<>();
        List<String> uLabels = new Vector<>();
        List<String> vr = new Vector<>();
        uFids.add("LUSR");
        uLabels.add(LocalizedMessage.getSimpleMessage("USERLISTFIELDMANAGER_USER_ID"));
        vr.add("ui");

        uFids.add("LLST");
        uLabels.add(LocalizedMessage.getSimpleMessage("USERLISTFIELDMANAGER_LIST_NAME"));
        vr.add("LO");

        if (bShowSize) {
          uFids.add("LITM");
          uLabels.add(LocalizedMessage.getSimpleMessage("USERLISTFIELDMANAGER_NO_ITEMS"));
          vr.add("IS");
        }

        // Action columns get VR ac and the action name as label; with cShowSizes on and two
        // actions, m_fid becomes LUSR, LLST, LITM, then the two action ids.
        for (int i = 0; i < fids.length; i++) {
            uFids.add(fids[i]);
            uLabels.add(names[i]);
            vr.add("ac");
        }

        String dbname = "";
        String dbtype = "";
        String dicomtag = "";
        String defsort = "";
        String modflag = "";
        Set<String> tables = new HashSet<String>();
        tables.add("UsersLists");
        String length = "64";
        int maxLen = 0;

        for (int i = 0; i < uFids.size(); i++) {
            DBFieldDescriptor desc = new DBFieldDescriptor( uFids.get(i),
                dbname, dbtype, uLabels.get(i),
                vr.get(i),
                dicomtag, "", defsort, modflag,
                tables, length, maxLen);
            m_fieldDescriptors.put(uFids.get(i), desc);
        }

        // m_fid takes the same order in which ids were added, so the columns appear as fixed
        // fields, then the optional count, then actions.
        m_fid = uFids.toArray(new String[uFids.size()]);

    }

    @Override
    public String[] getFields() {
        return m_fid;
    }

    /**
     * Configures a UserList with the session's regRights before building the manager, so the
     * returned ids depend on that session and on its cShowSizes request value.
     */
    public static String[] getFields(IMSession session) {
        UserList ulm = new UserList();
        ulm.setListUserRights(session.regRights);
        UserListFieldManager ule = new UserListFieldManager(session, ulm);
        return ule.getFields();
    }

    public String getIMDbType(String fid) {
        if ("LITM".equals(fid)) {
            return "INT";
        } else {
            return "CHAR";
        }
    }

    @Override
    public String getTableName(String fidNoGroup) {
        return "UsersLists";
    }

    @Override
    public String display(String val, String fid, Result result, Properties params, IMSession session) {
        // Null and empty values skip the IMType lookup and render as a non-breaking space.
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
        // Only the first element of an array is shown; a null array gives a non-breaking space.
        return display(val[0], fid, result, params, session);
    }

    @Override
    public boolean isSortable(String fid) {
        // LITM is neither sortable nor filterable; every other id is both.
        if ("LITM".equals(fid)) {
            return false;
        }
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
