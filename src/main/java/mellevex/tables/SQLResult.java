/*
 * Builds one select query and one count query from a TableDescriptor's field manager and params,
 * and reads the select's rows through a JDBC ResultSet. The queries are built lazily: nextRow
 * calls generateResult on the first read, and countAll builds them if none exist yet. The open
 * ResultSet keeps its statement, which close releases; reset closes it so that the next read runs
 * the query again from the first row.
 */
package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

/**
 * The rows of a database table as its TableDescriptor describes them: the field manager names
 * the table and columns, the table params the filters, sort and page. The query is made and run
 * on the first row read.
 */
public class SQLResult extends Result
{
    protected TableDescriptor m_tableDescriptor;
    protected String m_selectQuery;
    protected String m_countQuery;
    protected ResultSet m_rs;

    public SQLResult(TableDescriptor tableDescriptor)
    {
        this(tableDescriptor, null);
    }

    public SQLResult(TableDescriptor tableDescriptor, String[] requiredFields)
    {
        // The columns are those asked for, else the params' default fields, else every field of
        // the manager.
        super(tableDescriptor.getFieldManager(), tableDescriptor.getTableParams(),
              requiredFields != null ? requiredFields
              : tableDescriptor.getTableParams().getDefaultFields() != null
                ? tableDescriptor.getTableParams().getDefaultFields()
                : tableDescriptor.getFieldManager().getFields());
        m_tableDescriptor = tableDescriptor;
    }

    /**
     * The where clause of the filters: each filter string adds its IMFilterString clause.
     */
    protected String createWhereClause()
    {
        // "1=1" gives each " AND (...)" clause from the field manager something to follow, and
        // leaves a valid where clause when there are no filters.
        StringBuilder where = new StringBuilder(" where 1=1");
        Enumeration<?> colids = m_tableParams.getFilters().propertyNames();
        while (colids.hasMoreElements())
        {
            String colid = (String) colids.nextElement();
            try
            {
                where.append(m_fieldManager.getFilterAndClause(m_tableParams.getFilters().getProperty(colid), colid, ""));
            }
            catch (IMException e)
            {
                // A malformed filter surfaces as an unchecked exception, since createQuery and its
                // callers declare none.
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        return where.toString();
    }

    protected String createLimitClause()
    {
        int size = m_tableParams.getPageSize();
        // Pages count from 1: a page size of 20 on page 3 gives LIMIT 20 OFFSET 40; a size of 0 or
        // less fetches every row.
        return size > 0 ? " LIMIT " + size + " OFFSET " + (m_tableParams.getPage() - 1) * size : "";
    }

    /** The column of a field, or its SQL expression when it is calculated. */
    private String column(String colid)
    {
        return IMBaseFieldManager.staticIsCalculated(colid) ? IMBaseFieldManager.staticGetSqlExpression(colid) : m_fieldManager.getDbName(colid);
    }

    protected void createQuery()
    {
        // The table is the one the field manager gives for the first field.
        String table = m_fieldManager.getTableName(m_fields[0]);
        StringBuilder select = new StringBuilder();
        for (String colid : m_fields)
        {
            // Each column is aliased by its field id, so getFieldValue reads a value by colid
            // whether it is a plain column or a calculated expression.
            select.append(select.length() == 0 ? "" : ", ")
                  .append(column(colid)).append(" as `").append(colid).append('`');
        }
        String sortClause = "";
        String[] sort = m_tableParams.getSort();
        // For example sort {"d_DATE", "a_NAME"} gives " ORDER BY " with DATE's column and DESC,
        // then NAME's column ascending.
        for (int i = 0; sort != null && i < sort.length; i++)
        {
            // The first two characters are the direction prefix, e.g. "d_1DAT".
            sortClause += (i == 0 ? " ORDER BY " : ", ") + column(sort[i].substring(2))
                        + (sort[i].startsWith("d_") ? " DESC" : "");
        }
        String where = createWhereClause();
        m_selectQuery = "select " + select + " from " + table + where + sortClause + createLimitClause();
        // Same table and filters but no sort or limit, so the count covers the rows of all pages.
        m_countQuery = "select count(*) as NUMOFREC from " + table + where;
        Helper.DEBUG("SQLResult::createQuery", "QUERY:" + m_selectQuery);
    }

    public boolean generateResult()
    {
        createQuery();
        try
        {
            // The statement stays open with m_rs until close().
            PreparedStatement st = IMEnv.getDB().prepareStatement(m_selectQuery);
            m_rs = st.executeQuery();
            return true;
        }
        catch (SQLException e)
        {
            throw new RuntimeException(Helper.throwable2String(e));
        }
    }

    public int countAll()
    {
        if (m_countQuery == null)
        {
            createQuery();
        }
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(m_countQuery);
             ResultSet rs = st.executeQuery())
        {
            rs.next();
            return rs.getInt("NUMOFREC");
        }
        catch (SQLException e)
        {
            throw new RuntimeException(Helper.throwable2String(e));
        }
    }

    protected boolean nextRow()
    {
        if (m_rs == null)
        {
            // The first read runs the query.
            generateResult();
        }
        try
        {
            return m_rs.next();
        }
        catch (SQLException e)
        {
            throw new RuntimeException(Helper.throwable2String(e));
        }
    }

    protected String getFieldValue(String colid, String defValue)
    {
        try
        {
            // Reads by the alias set in createQuery; a null column gives defValue.
            String value = m_rs.getString(colid);
            return value == null ? defValue : value;
        }
        catch (SQLException e)
        {
            // A field that is not in the select also gives defValue.
            return defValue;
        }
    }

    protected String[] getFieldValues(String colid)
    {
        String value = getFieldValue(colid, null);
        return value == null ? null : new String[] {value};
    }

    public String[] getIDFields()
    {
        return new String[0];
    }

    public boolean reset()
    {
        // With m_rs now null, the next nextRow runs the query again.
        close();
        m_rowNum = -1;
        return true;
    }

    public void close()
    {
        try
        {
            if (m_rs != null)
            {
                // Closing the statement also closes its result set.
                m_rs.getStatement().close();
            }
        }
        catch (SQLException e)
        {
        }
        m_rs = null;
    }
}
