// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.server;

import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;

/**
 * Handles the requests a server receives for the path it was added for.
 */
@FunctionalInterface
public interface RequestHandler {

  void handleRequest(HttpRequestContext requestContext, HttpResponseReadyCallback responseCallback);
}
