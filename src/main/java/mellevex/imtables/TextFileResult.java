package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * The rows of a text file that a subclass writes (createTextFile) to TMP/txt.&lt;id&gt;.content:
 * one line a row, its values tab-separated in the order of the metadata's fields. Rows come in
 * file order unless the page asks a sort; the table params' page picks the rows shown.
 */
public abstract class TextFileResult extends Result
{
	/** What the subclass notes about its file: named values, its fields and their order. */
	public static class MetaData extends Properties
	{
		static final long serialVersionUID = 0L;
		private String[] m_fields;
		private String[] m_sorts;

		public void setMetaValue(String key, String value)
		{
			setProperty(key, value);
		}

		public String getMetaValue(String key)
		{
			return getProperty(key);
		}

		public void setFields(String[] fields)
		{
			m_fields = fields;
		}

		public void setSorts(String[] sorts)
		{
			m_sorts = sorts;
		}
	}

	protected Properties m_filters;
	protected String m_resultID;
	protected MetaData m_metaData = new MetaData();
	private final String[] m_sorts;
	private List<String[]> m_rows = new ArrayList<String[]>();
	private int m_next;

	public TextFileResult(FieldManager fieldManager, TableParams tableParams, String[] sorts)
	{
		super(fieldManager, tableParams, tableParams.getDefaultFields() != null ? tableParams.getDefaultFields() : fieldManager.getFields());
		m_filters = tableParams.getFilters();
		m_sorts = sorts;
	}

	/** Writes the file of this result; false when it could not. */
	protected abstract boolean createTextFile();

	/** Takes a new id, has the file written and reads its rows. */
	protected void objectInit()
	{
		m_resultID = System.currentTimeMillis() + "." + Helper.getCounter();
		if (!createTextFile())
		{
			return;
		}
		String fileName = IMEnvBase.getEnv("TMP") + "/txt." + m_resultID + ".content";
		String text = Helper.readTextFile(fileName);
		new File(fileName).delete();
		for (String line : text == null || text.isEmpty() ? new String[0] : text.split("\n"))
		{
			m_rows.add(line.split("\t", -1));
		}
		if (m_sorts != null && m_sorts.length > 0)
		{
			Comparator<String[]> order = (a, b) -> 0;
			for (String sort : getSortWithExtras(m_sorts))
			{
				int index = getIndex(sort.substring(2));
				if (index >= 0)
				{
					Comparator<String[]> byField = Comparator.comparing(row -> index < row.length ? row[index] : "");
					order = order.thenComparing(sort.startsWith("d_") ? byField.reversed() : byField);
				}
			}
			m_rows.sort(order);
		}
		reset();
	}

	private int getIndex(String fid)
	{
		return Arrays.asList(m_metaData.m_fields != null ? m_metaData.m_fields : m_fields).indexOf(fid);
	}

	public int countAll()
	{
		return m_rows.size();
	}

	public boolean generateResult()
	{
		return reset();
	}

	public boolean reset()
	{
		int size = m_tableParams.getPageSize();
		m_next = size > 0 ? (m_tableParams.getPage() - 1) * size : 0;
		m_rowNum = -1;
		return true;
	}

	protected boolean nextRow()
	{
		int size = m_tableParams.getPageSize();
		if (m_next >= m_rows.size() || (size > 0 && m_rowNum + 1 >= size))
		{
			return false;
		}
		m_next++;
		return true;
	}

	protected String getFieldValue(String fid, String defValue)
	{
		int index = getIndex(fid);
		String[] row = m_rows.get(m_next - 1);
		return index < 0 || index >= row.length || row[index].isEmpty() ? defValue : row[index];
	}

	protected String[] getFieldValues(String fid)
	{
		String value = getFieldValue(fid, null);
		return value == null ? null : new String[] {value};
	}
}
