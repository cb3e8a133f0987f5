// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.ws;

/**
 * An open WebSocket.
 */
public interface WebSocket {
}
