package cz.draviria.cometd.listener;

import cz.draviria.cometd.App;
import cz.draviria.cometd.websocket.protocol.WebSocketKiwiCommandProtocol;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.eclipse.jetty.util.ajax.JSON;

/** Sends the data of each /kiwi/command message as JSON text to every open command connection. */
public class CommandChannelListener implements ClientSessionChannel.MessageListener {

    @Override
    public void onMessage(ClientSessionChannel channel, Message message) {
        String command = JSON.toString(message.getData());
        for (WebSocketKiwiCommandProtocol protocol : App.commandProtocols) {
            protocol.sendMessage(command);
        }
    }
}
