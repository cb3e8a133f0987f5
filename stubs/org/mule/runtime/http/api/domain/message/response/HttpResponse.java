// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.domain.message.response;

import org.mule.runtime.http.api.domain.message.HttpMessage;

public interface HttpResponse extends HttpMessage {

  static HttpResponseBuilder builder() {
    return new HttpResponseBuilder();
  }

  int getStatusCode();

  String getReasonPhrase();
}
