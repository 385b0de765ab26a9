/*
 * Combines log records from two SQL results, one over the current log data source and one over the
 * archive data source, into one sorted, paged query. The constructor builds both child results and
 * can widen their WHERE clauses. createQuery has each child build its own query, trims each to a
 * subquery that returns LOGID, an isCurrent flag and the sort columns, joins them with UNION ALL,
 * and adds one ORDER BY and limit. nextRow reads the flag and id of each union row and has the
 * matching child fill its record. Field reads then go to that child through m_bIsCurrent, so they
 * make sense only after nextRow returned true.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;

/**
 * Returns log records from both the current and the archived log tables as one result.
 */
public class DBLogsResult extends SQLResult
{

	private final DBLDSWrapperStrictSqlResult m_current;
	private final DBLDSWrapperStrictSqlResult m_archive;
	/**
	 * Set on every row by nextRow; it stays false until the first row, so before that all reads go
	 * to the archive child.
	 */
	private boolean m_bIsCurrent;

	public DBLogsResult(TableDescriptor tableDescriptor, IMSession session, String[] requiredFields, boolean includeTime) throws IMException
	{
		super(tableDescriptor, new String[]
		{"0LID"});
		// Both children share the table descriptor and differ only in the data source looked up
		// from the session by name.
		m_current = new DBLDSWrapperStrictSqlResult(tableDescriptor, DBLayoutFactory.getDefaultDBLDS(session, "schLog"), false, false);
		m_archive = new DBLDSWrapperStrictSqlResult(tableDescriptor, DBLayoutFactory.getDefaultDBLDS(session, "schLog.Archive"), false, false);

		// Adds an OR branch to each child that also matches rows with LOGTABLE='TIME'. With no
		// 0LED filter, extra stays "" and the branch is " OR  ( LOGTABLE='TIME'  )". With a
		// filter, the field manager's clause goes inside the parentheses.
		if (includeTime)
		{
			String filter = m_tableParams.getFilters().getProperty("0LED");
			String extra = "";
			if (filter != null)
			{
				IMBaseFieldManager fieldManager = IMBaseFieldManager.DEFAULTFIELDMANAGER;
				extra = fieldManager.getFilterAndClause(filter, "0LED", "");
			}
			String qp = " OR  ( LOGTABLE='TIME' " + extra + " )";
			m_current.addToWhereClause(new QueryPart(qp));
			m_archive.addToWhereClause(new QueryPart(qp));
		}

		// Must come after both children exist, because it forwards to each of them.
		setRequiredFields(requiredFields);
	}

	public DBLDSWrapperStrictSqlResult getActualChildResult()
	{
		return m_bIsCurrent ? m_current : m_archive;
	}

	/**
	 * The "d_" prefix marks a sort entry as descending when createQuery builds the ORDER BY; the
	 * rest is the field name.
	 */
	public String[] getExtraSorts()
	{
		return new String[]{"d_0LID"};
	}

	/**
	 * Builds "( select LOGID, '<current>' as isCurrent, <sort columns> <child's FROM onward> )"
	 * for one child, so the outer query can sort the union by the same columns.
	 */
	private String createSubQuery(boolean current)
	{
		DBLDSWrapperStrictSqlResult sqlResult = current ? m_current : m_archive;
		String[] sort = getSortWithExtras(m_tableParams.getSort());
		String select = "";
		Set fields2BQualified = m_current.getFields2BQualified();
		if (sort != null)
		{
			for (int i = 0; i < sort.length; i++)
			{
				// Each sort entry carries a two-character direction prefix, so the field name
				// starts at index 2. 0LID is skipped here because LOGID is already selected.
				String fieldname = sort[i].substring(2);
				if (!"0LID".equals(fieldname))
				{
					String qualifier = "";
					if (fields2BQualified.contains(fieldname))
					{
						qualifier = sqlResult.m_dataSource.getTableFor(fieldname) + ".";
					}
					String dbname = IMBaseFieldManager.staticGetDbName(fieldname);
					if (IMBaseFieldManager.staticIsCalculated(fieldname))
					{
						dbname = IMBaseFieldManager.staticGetSqlExpression(fieldname);
					}
					// For a calculated field, index stays 0, so the whole SQL expression is taken
					// below as one item.
					int index = 0;
					if (!IMBaseFieldManager.staticIsCalculated(fieldname))
					{
						// a db name may list several comma separated columns
						int commaIdx;
						// Example: db name "A,B" with qualifier "T." appends ",T.A as A,T.B as B".
						// Without a qualifier it appends ",A,B". The alias lets the outer ORDER BY
						// use the bare column name.
						while (-1 != (commaIdx = dbname.indexOf(',', index)))
						{
							String field = dbname.substring(index, commaIdx);
							String from = "".equals(qualifier) ? "" : (" as " + field);
							select += (","+ qualifier + field + from);
							index = commaIdx + 1;
						}
					}
					String field = dbname.substring(index);
					// A calculated expression is named by its descriptor's db name, CALC_<COLID>,
					// which the outer ORDER BY uses.
					String from = IMBaseFieldManager.staticIsCalculated(fieldname) ? " as " + IMBaseFieldManager.staticGetDbName(fieldname)
						: "".equals(qualifier) ? "" : (" as " + field);
					select += (","+qualifier + field + from);
				}
			}
		}

		// Only the part from the first " from " onward is kept; the child's own select list is
		// replaced by the one built above.
		String query = sqlResult.getSelectQuery();
		String querylow = query.toLowerCase();
		int fromIndex = querylow.indexOf(" from ");

		StringBuffer sb = new StringBuffer();
		// The boolean becomes the literal 'true' or 'false', which nextRow compares against
		// "true".
		sb.append("( select LOGID, '" + current + "' as isCurrent" + select);

		// try to cut of the order by and limit clauses
		int orderIdx = querylow.lastIndexOf(" order by ");
		int limitIndex = querylow.lastIndexOf(" limit ");
		// Cuts at the earlier of the last " order by " and the last " limit ". Example: "... where
		// x order by A limit 10" is cut before " order by ". Each half then carries no ordering or
		// paging of its own, and the union applies both once.
		int lastIdx = (orderIdx == -1) ? limitIndex : ((limitIndex == -1) ? orderIdx : Math.min(orderIdx, limitIndex));
		if (lastIdx != -1)
		{
			query = query.substring(0, lastIdx);
		}

		sb.append(query.substring(fromIndex));
		sb.append("  ) ");
		return sb.toString();
	}

	protected void createQuery()
	{
		// Children must build their queries first, because createSubQuery reads their select
		// queries and the count query reads their count queries.
		m_current.createQuery();
		m_archive.createQuery();

		String[] sort = getSortWithExtras(m_tableParams.getSort());

		String sortClause = "";
		if (sort != null)
		{
			for (int i = 0; i < sort.length; i++)
			{
				String fieldname = sort[i].substring(2);
				String dbname = IMBaseFieldManager.staticGetDbName(fieldname);
				// Example: "d_X" with db name "A,B" gives ",A DESC,B DESC". A calculated field
				// uses its whole db name, which matches the alias given in the subquery.
				String desc = sort[i].startsWith("d_") ? " DESC" : "";
				int index = 0;
				if (!IMBaseFieldManager.staticIsCalculated(fieldname))
				{
					int commaIdx;
					while (-1 != (commaIdx = dbname.indexOf(',', index)))
					{
						sortClause += ("," + dbname.substring(index, commaIdx) + desc);
						index = commaIdx + 1;
					}
				}
				sortClause += ("," + dbname.substring(index) + desc);
			}
		}
		if (!"".equals(sortClause))
		{
			// Drops the leading comma that every appended entry starts with.
			sortClause = " ORDER BY " + sortClause.substring(1);
		}
		StringBuffer sb = new StringBuffer();
		sb.append(createSubQuery(true));
		sb.append(" union all ");
		sb.append(createSubQuery(false));
		sb.append(sortClause);
		sb.append(createLimitClause());

		// The total row count is the sum of both children's counts, returned as one row in
		// NUMOFREC.
		m_countQuery = "select ( " + m_current.getCountQuery() + " ) + ( " + m_archive.getCountQuery() + " ) as NUMOFREC";

		m_selectQuery = sb.toString();
		Helper.DEBUG("DBLogsResult::createQuery", "QUERY:" + m_selectQuery);
	}

	protected String getFieldValue(String fieldname, String defValue)
	{
		// Returns the first value, or defValue when the child yields null or no values.
		String res[] = getFieldValues(fieldname);
		if (res == null || (res.length == 0))
		{
			return defValue;
		}
		return res[0];
	}

	protected String[] getFieldValues(String fieldname)
	{
		// Goes to whichever child the last nextRow selected.
		return (m_bIsCurrent ? m_current : m_archive).getFieldValues(fieldname);
	}

	/**
	 * Reads the next row.
	 *
	 * @return true if row was read.
	 */
	protected boolean nextRow()
	{
		// The base class advances m_rs over the union rows. isCurrent and LOGID are then read from
		// that row to pick and fill the child.
		if (super.nextRow())
		{
			try
			{
				m_bIsCurrent = "true".equals(m_rs.getString("isCurrent"));
				String[] idArray = new String[]
				{m_rs.getString("LOGID")};
				if (m_bIsCurrent)
				{
					m_current.fillRecord(Arrays.asList(idArray), true);
				}
				else
				{
					m_archive.fillRecord(Arrays.asList(idArray), true);
				}
				return true;
			}
			catch (SQLException e)
			{
				// A SQLException is turned into an unchecked exception that carries the error
				// text.
				throw new RuntimeException(Helper.toString(e));
			}
		}
		return false;
	}

	public void setRequiredFields(String[] fields)
	{
		m_current.setRequiredFields(fields);
		m_archive.setRequiredFields(fields);
	}

}
