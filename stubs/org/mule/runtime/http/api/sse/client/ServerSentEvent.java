// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.sse.client;

/**
 * One server-sent event: its name ("message" when sent without one), its data and the last event id seen (null if none).
 */
public class ServerSentEvent {

  private final String name;
  private final String data;
  private final String id;

  public ServerSentEvent(String name, String data, String id) {
    this.name = name;
    this.data = data;
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public String getData() {
    return data;
  }

  public String getId() {
    return id;
  }
}
