// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.server.async;

import org.mule.runtime.http.api.domain.message.response.HttpResponse;

/**
 * Given to a request handler: it hands the response to send through it.
 */
public interface HttpResponseReadyCallback {

  void responseReady(HttpResponse response, ResponseStatusCallback responseStatusCallback);
}
