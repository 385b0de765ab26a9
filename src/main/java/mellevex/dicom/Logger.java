package mellevex.dicom;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Log of a media session, one line a message; several devices append to the same file.
 */
public class Logger
{
	private FileWriter m_writer;

	/** Opens the log for appending */
	public void openlog(File file) throws IOException
	{
		m_writer = new FileWriter(file, true);
	}

	public void log(String message)
	{
		try
		{
			m_writer.write(message + "\n");
		}
		catch(IOException e)
		{
			// a lost log line does not stop the session
		}
	}

	public void flush()
	{
		try
		{
			m_writer.flush();
		}
		catch(IOException e)
		{
			// see log
		}
	}

	public void close()
	{
		try
		{
			m_writer.close();
		}
		catch(IOException e)
		{
			// see log
		}
	}
}
