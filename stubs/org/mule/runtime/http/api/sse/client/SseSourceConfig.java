// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.sse.client;

/**
 * Where a source of server-sent events reads them from.
 */
public class SseSourceConfig {

  private final String url;

  private SseSourceConfig(String url) {
    this.url = url;
  }

  public static SseSourceConfig fromUrl(String url) {
    return new SseSourceConfig(url);
  }

  public String getUrl() {
    return url;
  }
}
