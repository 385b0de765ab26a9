package mellevex.imtables;

import mellevex.types.IMType;
import mellevex.util.Helper;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

public class IMFieldManager extends IMBaseFieldManager implements DCMFilter
{

	public static final String SUB_LEVEL_REPORT = "REPORT";
	public static final String SUB_LEVEL_OBJECT = "OBJECT";

	protected String createOrClauseFromTableNames()
	{
		String clause = "";
		if (m_tableNames != null)
		{
			for (int i = 0; i < m_tableNames.length; i++)
			{
				clause += " or TABLENAME='" + m_tableNames[i] + "'";
			}
		}
		if (m_extraFields != null)
		{
			for (int i = 0; i < m_extraFields.length; i++)
			{
				clause += (" or COLID='" + m_extraFields[i] + "'");
			}
		}
		if (!"".equals(clause))
		{
			// substring(4) drops the leading " or ", e.g. tables {"A"} and extras {"X"} give
			// "(TABLENAME='A' or COLID='X')". With neither set, the result is empty.
			clause = "(" + clause.substring(4) + ")";
		}
		return clause;
	}

	protected void initFieldManager(String fieldsTable, String typesTable)
	{
		try
		{
			super.initFieldManager(fieldsTable, typesTable);
		}
		catch (Throwable e)
		{
			throw new RuntimeException(Helper.throwable2String(e));
		}
	}

	public IMFieldManager()
	{
		this(FIELDS_TBL, TYPES_TBL);
	}

	public IMFieldManager(String fieldsTable, String typesTable)
	{
		this(fieldsTable, typesTable, (String[]) null, null);
	}

	public IMFieldManager(String fieldsTable, String typesTable, String[] includeTables)
	{
		this(fieldsTable, typesTable, includeTables, null);
	}

	public IMFieldManager(String fieldsTable, String typesTable, String tableName)
	{
		this(fieldsTable, typesTable,
			new String[]
		{tableName},
			null);
	}

	public IMFieldManager(String tableName)
	{
		this(FIELDS_TBL, TYPES_TBL, tableName);
	}

	public IMFieldManager(String[] tableName)
	{
		this(FIELDS_TBL, TYPES_TBL, tableName);
	}

	public IMFieldManager(String fieldsTable, String typesTable, String[] tableNames, String[] extraFields)
	{
		// Both arrays are assigned before initFieldManager runs, so they are in place during
		// initialization.
		m_tableNames = tableNames;
		m_extraFields = extraFields;

		initFieldManager(fieldsTable, typesTable);
	}

	public IMFieldManager(String fieldsTable, String typesTable, String tableName, String[] extraFields)
	{
		this(fieldsTable, typesTable,
			new String[]
		{tableName},
			extraFields);
	}

	public boolean isSortable(String fieldname)
	{
		Set set = getTableNames(fieldname);
		if (set == null)
		{
			return false;
		}
		// A field with no table set, or found only in Dcobject, cannot be sorted.
		if (set.size() == 1 && set.contains("Dcobject"))
		{
			return false;
		}
		return true;
	}

	public boolean isFilterable(String fieldname)
	{
		// IMSZ is the only field that cannot be filtered.
		if ("IMSZ".equals(fieldname))
		{
			return false;
		}
		return true;
	}

	/**
	 * Finds the subLevel to which the specified fieldname belongs.
	 * it can be either object level or report level.
	 *
	 * @param fieldname the name of the field
	 * @return the sub level of the field
	 */
	public String getFieldSubLevel(String fieldname)
	{
		// Only STAT, SCHD and PRST are report level; every other name is object level.
		if ("STAT".equals(fieldname) || "SCHD".equals(fieldname) || "PRST".equals(fieldname))
		{
			return SUB_LEVEL_REPORT;
		}
		return SUB_LEVEL_OBJECT;
	}

	/**
	 * Gets the DCM Query string for a specified fieldname.
	 *
	 * @param filter String to use as a filter.
	 * @param fieldname Fieldname to use in the filter.
	 * @return String describing the DICOM query for the filter and fieldname.
	 */
	public String getDicomQueryEntry(String filter, String fieldname)
	{
		String tag = getDicomTag(fieldname);
		if ("DATE".equals(fieldname))
		{
			// DATE is queried with this combined tag pair, not the looked-up tag.
			tag = "0008,0020_0008,0030";
		}
		// A field without a tag adds nothing to getDicomQuery.
		if (tag == null || "".equals(tag))
		{
			return "";
		}
		return IMType.getTypeFor(fieldname, getVR(fieldname)).
			createQRClause(tag, filter);
	}

	/**
	 * Create a DICOM query out of a Properties object where keys are fieldnames
	 * and values are the filter values for that fieldname.
	 *
	 * @param table Properties object describing the query.
	 * @return String to use as the query.
	 */
	public String getDicomQuery(Properties table)
	{
		Enumeration names = table.propertyNames();
		String res = "";
		while (names.hasMoreElements())
		{
			String fieldName = (String) names.nextElement();
			String filter = table.getProperty(fieldName);
			// Entries are joined with no separator, in the Properties enumeration order, which is
			// unspecified.
			res += getDicomQueryEntry(filter, fieldName);
		}
		return res;
	}
}
