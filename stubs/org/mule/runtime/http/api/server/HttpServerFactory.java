// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.server;

@FunctionalInterface
public interface HttpServerFactory {

  HttpServer create(HttpServerConfiguration configuration);
}
