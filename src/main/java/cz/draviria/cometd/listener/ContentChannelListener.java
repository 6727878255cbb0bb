package cz.draviria.cometd.listener;

/** Keeps the last data of /kiwi/content as JSON text. */
public class ContentChannelListener {

    public static volatile String contentMessage;
}
