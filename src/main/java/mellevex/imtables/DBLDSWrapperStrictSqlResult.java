package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rows of the one table of a layout data source: the required fields that the table holds,
 * narrowed by the table params' filters on its fields and by added where clause parts. Columns
 * and filters go through the fields table (DEFAULTFIELDMANAGER); rows are read by their LOGID.
 */
public class DBLDSWrapperStrictSqlResult extends SQLResult
{
	private static final String ID_FIELD = "0LID";

	protected DBLayoutDataSource m_dataSource;
	private final List<QueryPart> m_whereParts = new ArrayList<QueryPart>();
	private String[] m_requiredFields = new String[0];
	private final Map<String, List<String>> m_record = new HashMap<String, List<String>>();

	public DBLDSWrapperStrictSqlResult(TableDescriptor tableDescriptor, DBLayoutDataSource dataSource, boolean unused1, boolean unused2)
	{
		super(tableDescriptor);
		m_dataSource = dataSource;
	}

	public void addToWhereClause(QueryPart part)
	{
		m_whereParts.add(part);
	}

	/** The fields whose columns need their table's name: none, as the query reads one table. */
	public Set<String> getFields2BQualified()
	{
		return new HashSet<String>();
	}

	public void setRequiredFields(String[] fields)
	{
		m_requiredFields = fields;
	}

	private String getColumns()
	{
		String columns = IMBaseFieldManager.staticGetDbName(ID_FIELD);
		for (String fid : m_requiredFields)
		{
			if (m_dataSource.getTableFor(fid) != null)
			{
				String expression = IMBaseFieldManager.staticIsCalculated(fid) ? IMBaseFieldManager.staticGetSqlExpression(fid)
					: IMBaseFieldManager.staticGetDbName(fid);
				columns += ", " + expression + " as `" + fid + "`";
			}
		}
		return columns;
	}

	protected String createWhereClause()
	{
		StringBuilder where = new StringBuilder(" where 1=1");
		for (String fid : m_tableParams.getFilters().stringPropertyNames())
		{
			if (m_dataSource.getTableFor(fid) != null)
			{
				try
				{
					where.append(IMBaseFieldManager.DEFAULTFIELDMANAGER.getFilterAndClause(m_tableParams.getFilters().getProperty(fid), fid, ""));
				}
				catch (IMException e)
				{
					throw new IllegalArgumentException(e.getMessage(), e);
				}
			}
		}
		for (QueryPart part : m_whereParts)
		{
			where.append(part);
		}
		return where.toString();
	}

	protected void createQuery()
	{
		String where = createWhereClause();
		m_selectQuery = "select " + getColumns() + " from " + m_dataSource.getTable() + where;
		m_countQuery = "select count(*) from " + m_dataSource.getTable() + where;
	}

	public String getSelectQuery()
	{
		return m_selectQuery;
	}

	public String getCountQuery()
	{
		return m_countQuery;
	}

	/**
	 * Reads the rows of the given ids; their values replace the record's (or are added to it).
	 */
	public void fillRecord(List<String> ids, boolean clear) throws SQLException
	{
		if (clear)
		{
			m_record.clear();
		}
		String marks = String.join(",", java.util.Collections.nCopies(ids.size(), "?"));
		try (PreparedStatement st = IMEnv.getDB().prepareStatement("select " + getColumns() + " from " + m_dataSource.getTable()
			+ " where " + IMBaseFieldManager.staticGetDbName(ID_FIELD) + " in (" + marks + ")"))
		{
			for (int i = 0; i < ids.size(); i++)
			{
				st.setString(i + 1, ids.get(i));
			}
			ResultSet rs = st.executeQuery();
			while (rs.next())
			{
				for (String fid : m_requiredFields)
				{
					if (m_dataSource.getTableFor(fid) != null)
					{
						m_record.computeIfAbsent(fid, k -> new ArrayList<String>()).add(rs.getString(fid));
					}
				}
			}
		}
	}

	protected String[] getFieldValues(String fid)
	{
		List<String> values = m_record.get(fid);
		return values == null ? null : values.toArray(new String[0]);
	}
}
