package cz.draviria.cometd.listener;

import cz.draviria.cometd.App;
import cz.draviria.cometd.websocket.protocol.WebSocketKiwiContentProtocol;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.eclipse.jetty.util.ajax.JSON;

/** Keeps the last data of /kiwi/content as JSON text and sends it to every open content connection. */
public class ContentChannelListener implements ClientSessionChannel.MessageListener {

    public static volatile String contentMessage;

    @Override
    public void onMessage(ClientSessionChannel channel, Message message) {
        contentMessage = JSON.toString(message.getData());
        for (WebSocketKiwiContentProtocol content : App.contentProtocols) {
            content.sendMessage(contentMessage);
        }
    }
}
