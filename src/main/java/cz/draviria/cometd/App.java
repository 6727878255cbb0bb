/*
 * Starts a Jetty server with one WebSocket servlet mapped to every path, which picks a handler by
 * the subprotocol the client asks for. Before that it creates the shared CometD client, which the
 * rest of the program reaches through the static field. Content and command handlers are also kept
 * in lists so the CometD channel listeners can push incoming data to each of them; activity and
 * log handlers are not listed. start must run before anything reads cometdKiwiClient, since the
 * field stays null until then.
 */
package cz.draviria.cometd;

import cz.draviria.cometd.websocket.protocol.WebSocketKiwiActivityProtocol;
import cz.draviria.cometd.websocket.protocol.WebSocketKiwiCommandProtocol;
import cz.draviria.cometd.websocket.protocol.WebSocketKiwiContentProtocol;
import cz.draviria.cometd.websocket.protocol.WebSocketKiwiLogProtocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;

/** Starts the shared CometD client and the WebSocket server of the four subprotocols. */
public class App {

    /**
     * Static and set only by start, so a second start replaces the client that earlier connections
     * may still be using.
     */
    public static CometdKiwiClient cometdKiwiClient;

    /**
     * Copy-on-write lists let CometD listener threads iterate while the servlet adds new
     * connections on other threads.
     */
    public static final List<WebSocketKiwiContentProtocol> contentProtocols = new CopyOnWriteArrayList<WebSocketKiwiContentProtocol>();

    public static final List<WebSocketKiwiCommandProtocol> commandProtocols = new CopyOnWriteArrayList<WebSocketKiwiCommandProtocol>();

    public static void main(String[] args) throws Exception {
        start(args[0], Integer.parseInt(args[1])).join();
    }

    public static Server start(String cometdUrl, int port) throws Exception {
        // The client starts its handshake in its constructor, so the CometD connection is under
        // way before the WebSocket server accepts anyone.
        cometdKiwiClient = new CometdKiwiClient(cometdUrl);
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
                if ("activity".equals(protocol)) {
                    return new WebSocketKiwiActivityProtocol();
                }
                if ("log".equals(protocol)) {
                    return new WebSocketKiwiLogProtocol();
                }
                // Only content and command handlers are listed, because only their channels are
                // pushed down from CometD by the listeners.
                if ("content".equals(protocol)) {
                    WebSocketKiwiContentProtocol content = new WebSocketKiwiContentProtocol();
                    contentProtocols.add(content);
                    return content;
                }
                if ("command".equals(protocol)) {
                    WebSocketKiwiCommandProtocol command = new WebSocketKiwiCommandProtocol();
                    commandProtocols.add(command);
                    return command;
                }
                // A missing or unknown subprotocol falls through to null, and the test expects the
                // client's open to fail in that case.
                return null;
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }
}
