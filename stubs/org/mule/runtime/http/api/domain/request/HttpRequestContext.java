// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.domain.request;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/**
 * A received request, as a request handler gets it.
 */
public class HttpRequestContext {

  private final HttpRequest request;

  public HttpRequestContext(HttpRequest request) {
    this.request = request;
  }

  public HttpRequest getRequest() {
    return request;
  }
}
