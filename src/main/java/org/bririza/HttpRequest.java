package org.bririza;

public interface HttpRequest {
}
