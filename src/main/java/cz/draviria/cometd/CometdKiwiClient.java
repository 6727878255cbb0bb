/*
 * Bridges the Kiwi channels over CometD long polling: on each successful handshake reply it
 * subscribes new listeners to /kiwi/content and /kiwi/command, and it offers blocking publishes to
 * /kiwi/activity and /kiwi/log. The handshake listener is added before handshake() is called, so
 * the first reply cannot be missed. Each publish waits on a one-slot queue that the server's reply
 * fills.
 */
package cz.draviria.cometd;

import cz.draviria.cometd.listener.CommandChannelListener;
import cz.draviria.cometd.listener.ContentChannelListener;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.bayeux.client.ClientSessionChannel.MessageListener;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;

/** Publishes on the Kiwi channels; subscribes the content and command listeners at each handshake. */
public class CometdKiwiClient extends BayeuxClient {

    public CometdKiwiClient(String url) {
        // Passing null gives the long-polling transport no options of its own.
        super(url, LongPollingTransport.create(null));
        getChannel(Channel.META_HANDSHAKE).addListener(new MessageListener() {
            @Override
            public void onMessage(ClientSessionChannel channel, Message message) {
                // Only a successful reply subscribes; a failed handshake leaves both channels
                // without listeners.
                if (message.isSuccessful()) {
                    getChannel("/kiwi/content").subscribe(new ContentChannelListener());
                    getChannel("/kiwi/command").subscribe(new CommandChannelListener());
                }
            }
        });
        // The handshake is asynchronous, so the constructor returns before the client is
        // connected; the test waits for CONNECTED itself.
        handshake();
    }

    public boolean publishActivityMessage(Map<String, Object> data) {
        return publish("/kiwi/activity", data);
    }

    public boolean publishLogMessage(Map<String, Object> data) {
        return publish("/kiwi/log", data);
    }

    // True only when the server's reply, awaited 5 seconds at most, says the publish succeeded.
    private boolean publish(String channel, Map<String, Object> data) {
        // One slot fits the single reply, and offer never blocks the CometD thread that delivers
        // it.
        final BlockingQueue<Boolean> reply = new ArrayBlockingQueue<Boolean>(1);
        getChannel(channel).publish(data, new MessageListener() {
            @Override
            public void onMessage(ClientSessionChannel channel, Message message) {
                reply.offer(message.isSuccessful());
            }
        });
        try {
            // poll gives null when no reply comes within 5 seconds, and TRUE.equals turns null
            // into false, as with no server listening.
            return Boolean.TRUE.equals(reply.poll(5, TimeUnit.SECONDS));
        } catch (InterruptedException ex) {
            // An interrupted wait counts as a failed publish.
            return false;
        }
    }
}
