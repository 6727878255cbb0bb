/*
 * Server-side handle for an event-source stream. Its send, close and data methods each return an
 * EventSourceConnection, so calls can be chained.
 */
package org.webbitserver;

import java.util.concurrent.Executor;

import org.webbitserver.netty.contrib.EventSourceMessage;

public interface EventSourceConnection extends Executor, DataHolder {

    HttpRequest httpRequest();

    EventSourceConnection send(EventSourceMessage msg);

    EventSourceConnection close();

    EventSourceConnection data(String key, Object val);

    Executor handlerExecutor();

}
