/*
 * Relays each text frame from a WebSocket client to the shared cometd client as an activity
 * message, then echoes the frame back as an acknowledgement only if that publish reports success.
 * The connection is stored on open and cleared on close, so no echo is attempted after the socket
 * closes.
 */
package cz.draviria.cometd.websocket.protocol;

import cz.draviria.cometd.App;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.websocket.WebSocket;

public class WebSocketKiwiActivityProtocol implements WebSocket.OnTextMessage {

    private final static Logger logger = Log.getLogger(WebSocketKiwiActivityProtocol.class);
    
    WebSocket.Connection _connection;

    @Override
    public void onOpen(Connection connection) {
        logger.info("ACTIVITY: opening connection: " + connection.toString());
        this._connection = connection;
    }

    @Override
    public void onClose(int i, String string) {
        logger.info("ACTIVITY: closing connection: " + i);
        this._connection = null;
    }

    @Override
    public void onMessage(String message) {
        logger.info("ACTIVITY: message: " + message);
        // The raw frame goes under the single key "data". When the shared client is null, nothing
        // is published and no ack is sent.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("data", message);
        if(App.cometdKiwiClient != null && App.cometdKiwiClient.publishActivityMessage(data)) {
            if(this._connection != null) {
                try {
                    this._connection.sendMessage(message);
                } catch (IOException ex) {
                    logger.info("Error in sending activity ack: " + ex.getMessage());
                }
                
            }            
        }
    }
        
}
