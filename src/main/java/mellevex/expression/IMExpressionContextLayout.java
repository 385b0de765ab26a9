package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.layout.datasource.DBLayoutFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * The fields an expression of a layout's lists may name: the fields-table rows of the layout's
 * table. The fields named are collected in m_colids.
 */
public class IMExpressionContextLayout
{
    private static final Set<String> NUMBER_VRS = Set.of("US", "IS", "DS", "SL", "UL", "FL", "FD");

    public final Set<String> m_colids = new HashSet<String>();
    private final String m_table;

    public IMExpressionContextLayout(String layoutType)
    {
        m_table = DBLayoutFactory.getDefaultDBLDS(null, layoutType).getTable();
    }

    /** A field as an operand: its column, typed by its VR. */
    IMExpression getField(String fid) throws IMException
    {
        try (PreparedStatement st = IMEnv.getDB().prepareStatement("select DBNAME, VR from " + IMEnvBase.getEnv("FIELDSTBL")
                                                                   + " where COLID=? and TABLENAME=?"))
        {
            st.setString(1, fid);
            st.setString(2, m_table);
            ResultSet rs = st.executeQuery();
            if (!rs.next())
            {
                throw new IMException("Unknown field: " + fid);
            }
            m_colids.add(fid);
            String vr = rs.getString("VR");
            String column = rs.getString("DBNAME");
            return "DA_TM".equals(vr) ? new IMExpression("datetime", column)
                   : NUMBER_VRS.contains(vr) ? new IMExpression("number", "(" + column + "+0)") : new IMExpression("string", column);
        }
        catch (SQLException e)
        {
            throw new IMException(e.getMessage());
        }
    }
}
