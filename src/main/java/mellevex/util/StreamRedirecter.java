package mellevex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a stream, such as the error output of a program, to its end, each line to the debug log.
 */
public class StreamRedirecter extends Thread
{
    private final InputStream m_stream;

    public StreamRedirecter(InputStream stream)
    {
        m_stream = stream;
    }

    public void run()
    {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(m_stream)))
        {
            for (String line = r.readLine(); line != null; line = r.readLine())
            {
                Syslog.debugLog(line);
            }
        }
        catch (IOException e)
        {
            Helper.defaultCatch(e);
        }
    }
}
