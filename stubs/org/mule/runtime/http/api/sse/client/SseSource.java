// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.sse.client;

/**
 * A source of server-sent events: once opened, it hands each event it receives to the listeners registered for its name.
 */
public interface SseSource {

  /**
   * Starts receiving events.
   */
  void open();

  /**
   * Registers a listener for the events of one name; events sent without a name are named "message".
   */
  void register(String eventName, SseListener listener);

  /**
   * Registers a listener for every event.
   */
  void register(SseListener listener);

  /**
   * Stops receiving events.
   */
  void close();
}
