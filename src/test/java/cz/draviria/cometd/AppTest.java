/*
 * Runs the bridge end to end against a plain CometD server on a free port. A server extension
 * records each incoming non-meta message as channel-plus-data text and counts subscribe replies,
 * while per-subprotocol WebSocket clients queue what the bridge sends them. Setup waits until the
 * bridge client is connected and both of its subscriptions are confirmed before any test runs. The
 * tests check echo and publishing for activity and log, content reaching open and later sockets,
 * command delivery, and refusal of an unknown subprotocol. They all share the one bridge, the kiwi
 * session and the published queue.
 */
package cz.draviria.cometd;

import static java.util.concurrent.TimeUnit.SECONDS;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.client.BayeuxClient;
import org.eclipse.jetty.websocket.WebSocket.OnTextMessage;
import org.eclipse.jetty.websocket.WebSocketClient;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.junit.BeforeClass;
import org.junit.Test;

public class AppTest {

    /**
     * Shared by every Socket and started in setup before any socket opens.
     */
    static final WebSocketClientFactory factory = new WebSocketClientFactory();
    /**
     * Holds entries like "/kiwi/log {data=hi}", built from the channel and the data map's text.
     */
    static final LinkedBlockingQueue<String> published = new LinkedBlockingQueue<String>();
    /**
     * Server-side session used to publish content and commands as Kiwi would.
     */
    static LocalSession kiwi;
    static int port;

    /** Queues what the bridge sends it. */
    static class Socket extends LinkedBlockingQueue<String> implements OnTextMessage {
        Connection connection;

        Socket(String protocol) throws Exception {
            WebSocketClient client = factory.newWebSocketClient();
            client.setProtocol(protocol);
            // Waits at most 5 seconds; a refused upgrade surfaces from get as ExecutionException,
            // which otherSubprotocolIsRefused expects.
            connection = client.open(new URI("ws://localhost:" + port + "/"), this).get(5, SECONDS);
        }

        public void onOpen(Connection connection) {
        }

        public void onClose(int code, String reason) {
        }

        /**
         * Queueing lets tests wait for a message with poll and a timeout instead of racing the
         * client thread.
         */
        public void onMessage(String data) {
            add(data);
        }
    }

    /**
     * Port 0 lets the system choose a free port, which is read after the socket is closed so the
     * server can bind it.
     */
    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    @BeforeClass
    public static void start() throws Exception {
        int cometdPort = freePort();
        BayeuxServer bayeux = CometdServer.start(cometdPort);
        kiwi = bayeux.newLocalSession("kiwi");
        kiwi.handshake();
        // Two, for the bridge's subscriptions to content and command.
        final CountDownLatch subscribed = new CountDownLatch(2);
        bayeux.addExtension(new BayeuxServer.Extension.Adapter() {
            // add always returns true, so recording never drops a message.
            public boolean rcv(ServerSession from, ServerMessage.Mutable message) {
                return published.add(message.getChannel() + " " + message.getData());
            }

            public boolean sendMeta(ServerSession to, ServerMessage.Mutable message) {
                // Subscribe replies are counted on their way out, so the latch opens only once
                // both subscriptions are answered.
                if (Channel.META_SUBSCRIBE.equals(message.getChannel())) {
                    subscribed.countDown();
                }
                return true;
            }
        });
        port = freePort();
        factory.start();
        App.start("http://localhost:" + cometdPort + "/cometd", port);
        // The handshake is asynchronous, so tests would otherwise start before the client is
        // connected.
        assertTrue(App.cometdKiwiClient.waitFor(5000, BayeuxClient.State.CONNECTED));
        assertTrue(subscribed.await(5, SECONDS));
    }

    @Test
    public void activityAndLogArePublishedAndAcknowledged() throws Exception {
        for (String protocol : new String[] {"activity", "log"}) {
            Socket socket = new Socket(protocol);
            // The test expects this text echoed back and, by the time the echo arrives, the
            // publish recorded as the channel plus {data=hi}.
            socket.connection.sendMessage("hi");
            assertEquals("hi", socket.poll(5, SECONDS));
            assertTrue(published.contains("/kiwi/" + protocol + " {data=hi}"));
        }
    }

    @Test
    public void publishFailsWithoutServer() throws Exception {
        // Nothing listens on this fresh port, so no successful reply can come and publish gives
        // false.
        CometdKiwiClient client = new CometdKiwiClient("http://localhost:" + freePort() + "/cometd");
        assertFalse(client.publishLogMessage(null));
        // abort stops this extra client so it does not keep trying after the test.
        client.abort();
    }

    @Test
    public void contentReachesOpenAndLateSockets() throws Exception {
        Socket open = new Socket("content");
        kiwi.getChannel("/kiwi/content").publish(singletonMap("page", "home"));
        assertEquals("{\"page\":\"home\"}", open.poll(5, SECONDS));
        // A socket opened after the publish is still expected to get the same JSON, since the
        // content listener keeps the last message.
        assertEquals("{\"page\":\"home\"}", new Socket("content").poll(5, SECONDS));
    }

    @Test
    public void commandReachesSocketAndGetsNoReply() throws Exception {
        Socket command = new Socket("command");
        // Text sent on a command socket is expected to bring no reply, so the first thing received
        // must be the published command.
        command.connection.sendMessage("reload");
        String received = null;
        // The bridge may open its end just after the client.
        for (int tries = 0; received == null && tries < 5; tries++) {
            // Republishes once a second, up to 5 times, until the listed socket receives the
            // command.
            kiwi.getChannel("/kiwi/command").publish(singletonMap("do", "reload"));
            received = command.poll(1, SECONDS);
        }
        assertEquals("{\"do\":\"reload\"}", received);
    }

    @Test(expected = java.util.concurrent.ExecutionException.class)
    public void otherSubprotocolIsRefused() throws Exception {
        // An unknown subprotocol is expected to make the open fail within its 5-second wait.
        new Socket("chat");
    }
}
