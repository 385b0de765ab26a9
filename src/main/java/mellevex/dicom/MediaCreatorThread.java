package mellevex.dicom;

import mellevex.util.Helper;

/**
 * Runs a local media session: collects its studies and creates the image.
 */
public class MediaCreatorThread extends Thread
{
	private final DicomMediaCreator m_creator;

	public MediaCreatorThread(DicomMediaCreator creator)
	{
		m_creator = creator;
	}

	public void run()
	{
		try
		{
			m_creator.run();
		}
		catch(Throwable t)
		{
			Helper.ERRORLOG("MediaCreatorThread", Helper.throwable2String(t));
			try
			{
				m_creator.checkAndCreateDoneFile(t.toString());
			}
			catch(Exception e)
			{
				Helper.defaultCatch(e);
			}
		}
	}
}
