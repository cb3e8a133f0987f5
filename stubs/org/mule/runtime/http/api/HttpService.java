// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api;

import org.mule.runtime.http.api.client.HttpClientFactory;
import org.mule.runtime.http.api.server.HttpServerFactory;

/**
 * What the runtime asks of an HTTP service: factories of clients and servers.
 */
public interface HttpService {

  HttpClientFactory getClientFactory();

  HttpServerFactory getServerFactory();
}
