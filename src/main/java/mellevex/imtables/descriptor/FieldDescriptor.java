package mellevex.imtables.descriptor;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.util.Set;

/**
 * Base description of a table column. Subclasses fill the package-private fields directly.
 */
public class FieldDescriptor
{
	protected final String m_colid;
	String m_dbname;
	String m_dbtype;

	/** WARNING
	Do not use this field to display UI name.

	Do use FieldDescriptor.getUiName() instead!

	This field data is not multi lingual!
	*/
	protected String m_uiname;

	String m_vr;
	String m_defsort;
	Set<String> m_tableNames;

	public FieldDescriptor(final String colid)
	{
		m_colid = colid;
	}

	/**
	 * An entry for the colid in CONF/fieldNames.rec overrides the stored name. The file path is
	 * rebuilt on every call.
	 */
	public String getUiName()
	{
		final String envConfPath = IMEnvBase.getEnv("CONF");
		final String path = envConfPath + "/fieldNames.rec";
		final String result = IMEnv.getConfigProperty(path, m_colid);
		if (result != null) return result;
		return m_uiname;
	}

	public String getVR()
	{
		return m_vr;
	}

	public String getDefSort()
	{
		return m_defsort;
	}

	public Set<String> getTableNames()
	{
		return m_tableNames;
	}

	public String getDbName()
	{
		return m_dbname;
	}

	public String getDbType()
	{
		return m_dbtype;
	}
}
