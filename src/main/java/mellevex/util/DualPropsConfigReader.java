package mellevex.util;

/**
 * A setting read from two IMPB files: the local one and the shipped one. A key of the local file
 * wins over the same key of the shipped file; a missing file adds nothing.
 */
public class DualPropsConfigReader
{
	private final String m_local;
	private final String m_shipped;

	public DualPropsConfigReader(String local, String shipped)
	{
		m_local = local;
		m_shipped = shipped;
	}

	public IMProperties getProperties()
	{
		IMProperties props = new IMProperties();
		props.recRead(m_shipped);
		props.recRead(m_local);
		return props;
	}
}
