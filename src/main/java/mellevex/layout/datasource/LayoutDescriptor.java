package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;

/**
 * A layout whose lists can hold calculated columns: its type (the data source's name) and its
 * table.
 */
public class LayoutDescriptor
{
	public final String m_slayoutType;
	public final String m_stable;

	private LayoutDescriptor(String layoutType, String table)
	{
		m_slayoutType = layoutType;
		m_stable = table;
	}

	/** The layout of a list type, the second character of a calculated colid: 10 the logs list; null for any other. */
	public static LayoutDescriptor getLD4ListType(char listType)
	{
		return listType == 10 ? new LayoutDescriptor("schLog", IMEnvBase.getEnv("LOGTBL")) : null;
	}
}
