package mellevex.dicom;

import mellevex.http.RMISubstitute;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.util.TreeMap;

/**
 * Has the device that owns studies collect them into the session folder of this media session:
 * calls its rmiCollectStudies, then asks rmiGetCollectStatus each second until it is done.
 */
public class RemoteStudyCollector extends Thread
{
	private final String m_sessionId;
	private final String m_device;
	private final TreeMap<String, StudySubSet> m_studies;
	private final IMProperties m_sessionProperties;
	private final String m_coercionRules;
	private DicomMediaSession.Result m_result;

	public RemoteStudyCollector(RMISubstitute.RMIContext context, String sessionId, String device,
		TreeMap<String, StudySubSet> studies, IMProperties sessionProperties, String coercionRules)
	{
		m_sessionId = sessionId;
		m_device = device;
		m_studies = studies;
		m_sessionProperties = sessionProperties;
		m_coercionRules = coercionRules;
	}

	public void run()
	{
		try
		{
			Object started = RMISubstitute.invoke(m_device, DicomMediaCreator.class.getName(), "rmiCollectStudies",
				m_sessionId, m_studies, m_sessionProperties, m_coercionRules);
			if(!Boolean.TRUE.equals(started))
			{
				m_result = new DicomMediaSession.Result(false, m_device + " did not start collecting");
				return;
			}
			Object status = DicomMediaSession.Status.IN_PROGRESS;
			while(status == DicomMediaSession.Status.IN_PROGRESS)
			{
				Thread.sleep(1000);
				status = RMISubstitute.invoke(m_device, DicomMediaCreator.class.getName(), "rmiGetCollectStatus", m_sessionId);
			}
			m_result = new DicomMediaSession.Result(status == DicomMediaSession.Status.COMPLETED,
				status == DicomMediaSession.Status.COMPLETED ? null : "Collecting on " + m_device + " failed");
		}
		catch(Exception e)
		{
			Helper.ERRORLOG("RemoteStudyCollector", m_device + ": " + Helper.throwable2String(e));
			m_result = null;
		}
	}

	/** The outcome, null when a call to the device failed */
	public DicomMediaSession.Result getResult()
	{
		return m_result;
	}
}
