package mellevex;

import mellevex.http.WebServer;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Base of the tests that read pages: the test settings, and the web server on a free port,
 * started once a test class.
 */
public abstract class WebTest
{
    protected static Server server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        TestEnv.init();
        server = WebServer.start(0);
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.stop();
    }
}
