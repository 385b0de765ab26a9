package mellevex.dicom;

import java.io.Serializable;
import java.util.TreeSet;

/**
 * The part of a study to put on a media: the whole study, or the listed series and objects.
 */
public class StudySubSet implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean m_entireStudy;
	private final TreeSet<String> m_series = new TreeSet<String>();
	private final TreeSet<String> m_objects = new TreeSet<String>();

	public StudySubSet(boolean entireStudy)
	{
		m_entireStudy = entireStudy;
	}

	public boolean includeEntireStudy()
	{
		return m_entireStudy;
	}

	public void setEntireStudy()
	{
		m_entireStudy = true;
	}

	/** Series UIDs, used when the study is not included entirely */
	public TreeSet<String> getSeries()
	{
		return m_series;
	}

	/** SOP instance UIDs, used when the study is not included entirely */
	public TreeSet<String> getObjects()
	{
		return m_objects;
	}
}
