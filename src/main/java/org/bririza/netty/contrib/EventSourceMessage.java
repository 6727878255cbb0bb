package org.bririza.netty.contrib;

public class EventSourceMessage {
}
