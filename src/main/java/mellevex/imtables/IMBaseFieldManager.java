package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.descriptor.CalculatedFieldDescriptor;
import mellevex.imtables.descriptor.DBFieldDescriptor;
import mellevex.imtables.descriptor.FieldDescriptor;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.types.IMType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Field manager whose descriptors come from the fields table (one row a field and table) and
 * the types table (database type and length of each VR).
 */
public class IMBaseFieldManager implements FieldManager
{
    public static final String FIELDS_TBL = IMEnvBase.getEnv("FIELDSTBL");
    public static final String TYPES_TBL = IMEnvBase.getEnv("TYPESTBL");
    /** The manager of every field of the fields table. */
    public static final IMBaseFieldManager DEFAULTFIELDMANAGER = new IMFieldManager();

    protected String[] m_tableNames;
    protected String[] m_extraFields;
    protected Map<String, FieldDescriptor> m_fieldDescriptors = new Hashtable<>();
    protected int m_filterMode = 0;
    /** The descriptors of the calculated fields, by colid, shared by every manager. */
    private static final Map<String, CalculatedFieldDescriptor> CALCULATEDFIELDS = new Hashtable<>();

    /** The part of the where clause that picks this manager's rows of the fields table. */
    protected String createOrClauseFromTableNames()
    {
        return "";
    }

    protected void initFieldManager(String fieldsTable, String typesTable) throws Exception
    {
        String clause = createOrClauseFromTableNames();
        PreparedStatement st = IMEnv.getDB().prepareStatement("select f.COLID, f.TABLENAME, f.DBNAME,"
                + " f.UINAME, f.VR, f.DICOMTAG, t.DBTYPE, t.LENGTH from " + fieldsTable + " f left join "
                + typesTable + " t on f.VR=t.VR" + ("".equals(clause) ? "" : " where " + clause));
        ResultSet rs = st.executeQuery();
        while (rs.next())
        {
            String colid = rs.getString("COLID");
            FieldDescriptor desc = m_fieldDescriptors.get(colid);
            if (desc == null)
            {
                desc = new DBFieldDescriptor(colid, rs.getString("DBNAME"), rs.getString("DBTYPE"),
                        rs.getString("UINAME"), rs.getString("VR"), rs.getString("DICOMTAG"), "", "", "",
                        new HashSet<String>(), rs.getString("LENGTH"), 0);
                m_fieldDescriptors.put(colid, desc);
            }
            desc.getTableNames().add(rs.getString("TABLENAME"));
        }
        rs.close();
        st.close();
    }

    public static FieldDescriptor staticGetDescriptor(String fid)
    {
        return DEFAULTFIELDMANAGER.getDescriptor(fid);
    }

    public static String staticGetUiName(String fid)
    {
        return DEFAULTFIELDMANAGER.getUiName(fid);
    }

    /**
     * The SQL condition of a filter string on a field, " AND (...)", its column qualified by the
     * given prefix.
     */
    public String getFilterAndClause(String filter, String fid, String qualifier) throws IMException
    {
        return IMType.getTypeFor(fid, getVR(fid)).getSQLClause(filter, staticIsCalculated(fid) ? staticGetSqlExpression(fid) : qualifier + getDbName(fid));
    }

    public static String staticGetDbName(String fid)
    {
        return DEFAULTFIELDMANAGER.getDbName(fid);
    }

    public static boolean staticIsCalculated(String fid)
    {
        return DEFAULTFIELDMANAGER.getDescriptor(fid) instanceof CalculatedFieldDescriptor;
    }

    /** The SQL expression of a calculated field, in parentheses; the column of another. */
    public static String staticGetSqlExpression(String fid)
    {
        FieldDescriptor desc = DEFAULTFIELDMANAGER.getDescriptor(fid);
        return desc instanceof CalculatedFieldDescriptor ? "(" + ((CalculatedFieldDescriptor) desc).m_expression.getSQL() + ")"
               : DEFAULTFIELDMANAGER.getDbName(fid);
    }

    /**
     * The descriptor of a field; a colid starting with x or p that the manager lacks is a
     * calculated field, its descriptor made anew when its expression file changed.
     */
    public FieldDescriptor getDescriptor(String fid)
    {
        FieldDescriptor desc = m_fieldDescriptors.get(fid);
        if (desc != null || !fid.startsWith("x") && !fid.startsWith("p"))
        {
            return desc;
        }
        synchronized (CALCULATEDFIELDS)
        {
            CalculatedFieldDescriptor calculated = CALCULATEDFIELDS.get(fid);
            if (calculated == null || !calculated.isUpToDate())
            {
                calculated = new CalculatedFieldDescriptor(fid);
                CALCULATEDFIELDS.put(fid, calculated);
            }
            return calculated;
        }
    }

    public String[] getFields()
    {
        return new TreeMap<>(m_fieldDescriptors).keySet().toArray(new String[0]);
    }

    public String getTableName(String fidNoGroup)
    {
        Set<String> tables = getTableNames(fidNoGroup);
        return tables == null || tables.isEmpty() ? null : tables.iterator().next();
    }

    public Set<String> getTableNames(String fid)
    {
        FieldDescriptor desc = getDescriptor(fid);
        return desc == null ? null : desc.getTableNames();
    }

    /** The column of a field; a descriptor without a database name names it by its field id. */
    public String getDbName(String fid)
    {
        FieldDescriptor desc = getDescriptor(fid);
        String name = desc == null ? null : desc.getDbName();
        return name == null || name.length() == 0 ? fid : name;
    }

    public String getUiName(String fid)
    {
        FieldDescriptor desc = getDescriptor(fid);
        return desc == null ? fid : desc.getUiName();
    }

    public String getVR(String fid)
    {
        FieldDescriptor desc = getDescriptor(fid);
        return desc == null ? null : desc.getVR();
    }

    public String getDicomTag(String fid)
    {
        FieldDescriptor desc = getDescriptor(fid);
        return desc instanceof DBFieldDescriptor ? ((DBFieldDescriptor) desc).getDicomTag() : null;
    }

    public boolean isSortable(String fid)
    {
        return true;
    }

    public boolean isFilterable(String fid)
    {
        return true;
    }

    /** A value as its field's type shows it; an empty value is a blank cell. */
    public String display(String val, String fid, Result result, Properties params, IMSession session)
    {
        if (val == null || "".equals(val))
        {
            return "&nbsp;";
        }
        return IMType.getTypeFor(fid, getVR(fid)).displayField(val, fid, result, params, session);
    }

    public String display(String[] val, String fid, Result result, Properties params, IMSession session)
    {
        return display(val == null || val.length == 0 ? null : val[0], fid, result, params, session);
    }
}
