/*
 * Describes the three columns of the SystemMessages table (user id, message name, active flag) to
 * the generic field-manager code. The constructor builds one DBFieldDescriptor per field id, with
 * a localized label and a VR code, and stores it in m_fieldDescriptors under that id. getFields
 * returns the ids in column order, and every field reports database type CHAR and table
 * SystemMessages. display turns a raw value into HTML through the IMType chosen from the field id
 * and its VR, and shows a null or empty value as a non-breaking space.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.descriptor.DBFieldDescriptor;
import mellevex.tables.Result;
import mellevex.types.IMType;
import mellevex.util.LocalizedMessage;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

public class SystemMessageFieldManager extends IMFieldManager {
    /**
     * Field ids in column order; index i lines up with the tl (label) and vr arrays filled in the
     * constructor.
     */
    String[] m_fid;

    public SystemMessageFieldManager() {
        super(IMEnvBase.getEnv("FIELDSTBL"),
              IMEnvBase.getEnv("TYPESTBL"),
              "SystemMessages");
        m_filterMode = 0;
        m_fieldDescriptors = new Hashtable<>();

        m_fid = new String[3];
        String[] vr = new String[3];
        String[] tl = new String[3];

        m_fid[0] = "LUSR";
        m_fid[1] = "MESG";
        m_fid[2] = "ACTV";

        tl[0] = LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_USERID_LABEL");
        tl[1] = LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_MESSAGENAME_LABEL");
        tl[2] = LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_ACTIVE_LABEL");

        vr[0] = "ui";
        vr[1] = "LO";
        vr[2] = "LO";

        String dbname = "";
        String dbtype = "";
        String dicomtag = "";
        String defsort = "";
        String modflag = "";
        Set<String> tables = new HashSet<String>();
        tables.add("SystemMessages"
                  );
        String length = "64";
        int maxLen = 0;

        // Every descriptor gets empty db name, db type, tag, default sort and modify flag, the
        // same one-entry table set and length "64"; only the id, label and VR differ per field.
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

    public String getIMDbType(String fieldName) {
        return "CHAR";
    }

    @Override
    public String getTableName(String fidNoGroup) {
        return "SystemMessages";
    }

    @Override
    public String display(String val, String fid, Result result, Properties params, IMSession session) {
        // Null and empty strings never reach IMType; they render as a non-breaking space so the
        // HTML table cell is not empty.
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
        // Multi-valued input shows only its first element; an empty array throws
        // ArrayIndexOutOfBoundsException here rather than returning a space.
        return display(val[0], fid, result, params, session);
    }

}
