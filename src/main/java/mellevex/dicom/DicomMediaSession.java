package mellevex.dicom;

import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.File;

/**
 * One DICOM media session: its folder MEDIA_TEMP_DIR/mediasession_&lt;id&gt;, shared by every
 * device that collects studies for it, and its parameters.
 */
public class DicomMediaSession
{
	/** Folder of all media sessions, the same for all devices */
	public static final File MEDIA_TEMP_DIR = new File(IMEnvBase.getEnv("MEDIA_TEMP_DIR"));

	/** Whether reports go on the media: always, never, or as the study holds them */
	public enum IncludeReports {TRUE, FALSE, AUTO}

	/** State of collecting the studies of a session */
	public enum Status {IN_PROGRESS, COMPLETED, ERROR}

	/** Outcome of collecting studies on another device */
	public static class Result
	{
		private final boolean m_ok;
		private final String m_errorMessage;

		public Result(boolean ok, String errorMessage)
		{
			m_ok = ok;
			m_errorMessage = errorMessage;
		}

		public boolean isOK()
		{
			return m_ok;
		}

		/** The reason of a failure, or null */
		public String getErrorMessage()
		{
			return m_errorMessage;
		}
	}

	protected String m_id;
	/** Context of the device that asked for the session, null for a local one */
	protected RMISubstitute.RMIContext m_context;
	protected File m_sessionDir;
	protected IMProperties m_sessionProperties;

	public DicomMediaSession(String id)
	{
		this(null, id);
	}

	public DicomMediaSession(RMISubstitute.RMIContext context, String id)
	{
		m_context = context;
		m_id = id;
		m_sessionDir = new File(MEDIA_TEMP_DIR, "mediasession_" + id);
	}

	public String getId()
	{
		return m_id;
	}
}
