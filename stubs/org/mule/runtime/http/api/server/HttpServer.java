// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.server;

import java.io.IOException;
import java.util.Collection;

/**
 * A server listening on one address, dispatching requests to the handlers added for their path.
 */
public interface HttpServer {

  HttpServer start() throws IOException;

  HttpServer stop();

  ServerAddress getServerAddress();

  /**
   * Adds a handler for every method of the path.
   */
  void addRequestHandler(String path, RequestHandler requestHandler);

  void addRequestHandler(Collection<String> methods, String path, RequestHandler requestHandler);
}
