/*
 * Keeps one WebSocket connection so that other code can push text to the client through
 * sendMessage. Incoming frames are only logged. The connection is set in onOpen and cleared in
 * onClose, so sends between connections are dropped.
 */
package cz.draviria.cometd.websocket.protocol;

import java.io.IOException;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.websocket.WebSocket;

public class WebSocketKiwiCommandProtocol implements WebSocket.OnTextMessage {

    private final static Logger logger = Log.getLogger(WebSocketKiwiCommandProtocol.class);
    
    WebSocket.Connection _connection;

    @Override
    public void onOpen(Connection connection) {
        logger.info("COMMAND: opening connection: " + connection.toString());
        this._connection = connection;
    }

    @Override
    public void onClose(int i, String string) {
        logger.info("COMMAND: closing connection: " + i);
        this._connection = null;
    }

    @Override
    public void onMessage(String message) {
        logger.info("COMMAND: message: " + message);
    }

    /**
     * Does nothing while no connection is open. A send failure is logged as a warning and not
     * rethrown, so callers cannot tell that the frame was lost.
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
