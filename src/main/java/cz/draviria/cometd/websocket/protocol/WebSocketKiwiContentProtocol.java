/*
 * Pushes content to a WebSocket client. On open it replays the last content stored in
 * ContentChannelListener.contentMessage, so a new client starts with current data. Later updates
 * arrive through sendMessage. Incoming frames are only logged.
 */
package cz.draviria.cometd.websocket.protocol;

import cz.draviria.cometd.listener.ContentChannelListener;

import java.io.IOException;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.websocket.WebSocket;

public class WebSocketKiwiContentProtocol implements WebSocket.OnTextMessage {

    private final static Logger logger = Log.getLogger(WebSocketKiwiContentProtocol.class);
    
    WebSocket.Connection _connection;

    @Override
    public void onOpen(Connection connection) {
        logger.info("CONTENT: opening connection: " + connection.toString());
        this._connection = connection;
        // The replay is skipped while no content has been stored yet. If the send fails, the
        // IOException is only logged and the connection stays stored for later sends.
        if(ContentChannelListener.contentMessage != null && this._connection != null) {
            try {
                this._connection.sendMessage(ContentChannelListener.contentMessage);
            } catch (IOException ex) {
                logger.warn(ex.getMessage());
            }
        }
    }

    @Override
    public void onClose(int i, String string) {
        logger.info("CONTENT: closing connection: " + i);
        this._connection = null;
    }

    @Override
    public void onMessage(String message) {
        logger.info("CONTENT: message: " + message);

    }
    
    /**
     * Drops data while no connection is open, for example before onOpen or after onClose. Errors
     * are logged, not thrown.
     */
    public void sendMessage(String data) {
        if(this._connection != null) {
            try {
                this._connection.sendMessage(data);
            } catch (IOException ex) {
                logger.warn(ex.getMessage());
            }            
        }
    }
        
}
