/*
 * Static factory that picks Netty's SOCKS4 or SOCKS5 handler from the configured version. The
 * class cannot be instantiated.
 */
package org.mule.service.http.netty.impl.client.proxy;

import io.netty.handler.proxy.ProxyHandler;
import io.netty.handler.proxy.Socks4ProxyHandler;
import io.netty.handler.proxy.Socks5ProxyHandler;

import java.net.InetSocketAddress;

import org.mule.runtime.http.api.client.proxy.ProxyConfig;

/**
 * Makes the Netty handler that carries a connection through a SOCKS proxy.
 */
public final class SocksProxyHandlers {

  private SocksProxyHandlers() {}

  /**
   * Version 4 gives a SOCKS4 handler, with the username as its user id; any other version a SOCKS5 handler, which
   * authenticates with username and password when a username is set.
   */
  public static ProxyHandler create(ProxyConfig.SocksProxyConfig config) {
    InetSocketAddress proxyAddress = new InetSocketAddress(config.getHost(), config.getPort());
    // Only an exact 4 selects SOCKS4; 5, 0 or any other number falls through to SOCKS5.
    if (config.getVersion() == 4) {
      return new Socks4ProxyHandler(proxyAddress, config.getUsername());
    }
    // A username set without a password passes null as the password to the SOCKS5 handler.
    return config.getUsername() != null
        ? new Socks5ProxyHandler(proxyAddress, config.getUsername(), config.getPassword())
        : new Socks5ProxyHandler(proxyAddress);
  }
}
