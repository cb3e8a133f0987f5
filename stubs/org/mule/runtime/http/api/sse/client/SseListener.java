// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.sse.client;

/**
 * Receives the events of a {@link SseSource}.
 */
@FunctionalInterface
public interface SseListener {

  void onEvent(ServerSentEvent event);
}
