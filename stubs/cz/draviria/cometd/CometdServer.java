package cz.draviria.cometd;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.server.CometdServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/** Stand-in for the Kiwi CometD server, which cannot be had here: a plain CometD server at /cometd. */
public class CometdServer {

    public static void main(String[] args) throws Exception {
        start(8080);
    }

    public static BayeuxServer start(int port) throws Exception {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(CometdServlet.class, "/cometd/*").setInitOrder(1);
        server.setHandler(context);
        server.start();
        return (BayeuxServer) context.getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
    }
}
