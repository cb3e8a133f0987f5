/*
 * Pairs an address with a port as a ServerAddress; getIp gives the address's textual IP form from
 * InetAddress.getHostAddress, with no host-name lookup.
 */
package org.mule.service.http.netty.impl.server.util;

import java.net.InetAddress;

import org.mule.runtime.http.api.server.ServerAddress;

public class DefaultServerAddress implements ServerAddress {

  private final InetAddress address;
  private final int port;

  public DefaultServerAddress(InetAddress address, int port) {
    this.address = address;
    this.port = port;
  }

  @Override
  public int getPort() {
    return port;
  }

  @Override
  public String getIp() {
    return address.getHostAddress();
  }

  @Override
  public InetAddress getAddress() {
    return address;
  }
}
