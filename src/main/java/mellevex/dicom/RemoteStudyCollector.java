package mellevex.dicom;

import mellevex.http.RMISubstitute;
import mellevex.util.IMProperties;

import java.util.TreeMap;

/**
 * Collects studies on the device that owns them into the session folder of this one.
 * (Interim: the calls between devices come with RMISubstitute.invoke.)
 */
public class RemoteStudyCollector extends Thread
{
	private DicomMediaSession.Result m_result;

	public RemoteStudyCollector(RMISubstitute.RMIContext context, String sessionId, String device,
		TreeMap<String, StudySubSet> studies, IMProperties sessionProperties, String coercionRules)
	{
	}

	/** The outcome, null when a call to the device failed */
	public DicomMediaSession.Result getResult()
	{
		return m_result;
	}
}
