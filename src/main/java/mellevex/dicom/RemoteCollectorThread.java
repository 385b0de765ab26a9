package mellevex.dicom;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.File;

/**
 * Collects the studies another device asked for, as the user named in the session parameters,
 * into the asking device's session folder.
 */
public class RemoteCollectorThread extends Thread
{
	private final DicomMediaCreator m_creator;

	public RemoteCollectorThread(DicomMediaCreator creator)
	{
		m_creator = creator;
	}

	public void run()
	{
		try
		{
			IMSession session = new IMSession(null, null);
			session.regID = m_creator.m_sessionProperties.getProperty("User");
			IMSession.setSession(session);
			m_creator.collectStudies();
		}
		catch(Throwable t)
		{
			Helper.ERRORLOG("RemoteCollectorThread", Helper.throwable2String(t));
		}
		// the asking device polls for collect.done: it must be written in any case
		File done = new File(m_creator.m_sessionDir, "collect.done");
		try
		{
			if(!done.exists())
				Helper.writeTextFile(done.getPath(), "ERROR: \n");
		}
		catch(Exception e)
		{
			Helper.defaultCatch(e);
		}
	}
}
