// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.client.ws;

/**
 * Told of what happens on a WebSocket opened by a client.
 */
public interface WebSocketCallback {
}
