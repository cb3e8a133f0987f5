// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.domain.message.request;

import java.net.URI;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.message.HttpMessage;

public interface HttpRequest extends HttpMessage {

  static HttpRequestBuilder builder() {
    return new HttpRequestBuilder();
  }

  String getMethod();

  URI getUri();

  /**
   * @return the path of the URI.
   */
  String getPath();

  /**
   * @return the query parameters given apart from the URI.
   */
  MultiMap<String, String> getQueryParams();
}
