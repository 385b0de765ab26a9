package mellevex.http;

import mellevex.imsession.IMEnvBase;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The web start: an embedded Jetty on the port HTTP_PORT names, serving every page through
 * IMServlet.
 */
public class WebServer
{
    public static Server start(int port) throws Exception
    {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new IMServlet()), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        start(Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT"))).join();
    }
}
