// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.sse.client;

/**
 * A source of server-sent events.
 */
public interface SseSource {
}
