// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.server;

import java.net.InetAddress;

/**
 * The address a server listens on.
 */
public interface ServerAddress {

  int getPort();

  String getIp();

  InetAddress getAddress();
}
