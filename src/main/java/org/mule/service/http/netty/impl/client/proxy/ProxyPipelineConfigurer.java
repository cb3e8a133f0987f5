package org.mule.service.http.netty.impl.client.proxy;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.proxy.ProxyHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the proxy-related channel pipeline configuration
 *
 */
public class ProxyPipelineConfigurer {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProxyPipelineConfigurer.class);
  private static final int DEFAULT_HANDSHAKE_TIMEOUT_MILLIS = 10000;

  private final ProxyConfig proxyConfig;
  private final int handshakeTimeoutMillis;

  public ProxyPipelineConfigurer(ProxyConfig proxyConfig) {
    this(proxyConfig, DEFAULT_HANDSHAKE_TIMEOUT_MILLIS);
  }

  public ProxyPipelineConfigurer(ProxyConfig proxyConfig, int handshakeTimeoutMillis) {
    this.proxyConfig = proxyConfig;
    this.handshakeTimeoutMillis = handshakeTimeoutMillis;
  }

  /**
   * Configures the channel pipeline according to the proxy settings
   *
   * @param pipeline      the channel pipeline to configure
   * @param remoteAddress a {@link SocketAddress} containing the remote address we're trying to connect to
   * @param useTunneling  whether a tunnel will be created in the upstream channel, needed to know whether the proxy handlers
   *                      should be added in the head, or after reactor's HTTP codec handlers.
   */
  public void configurePipeline(ChannelPipeline pipeline, SocketAddress remoteAddress, boolean useTunneling) {
    if (proxyConfig == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("No proxy configured for channel {}", pipeline.channel().id().asLongText());
      }
      return;
    }
    if (isNonProxyHostAddress(proxyConfig.getNonProxyHosts(), remoteAddress)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Proxy skipped in channel {} because nonProxyHost matches address {}",
                     pipeline.channel().id().asLongText(), remoteAddress);
      }
      return;
    }

    if (proxyConfig instanceof ProxyConfig.SocksProxyConfig socksProxyConfig) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Establish a SOCKS proxy tunnel for channel {}", pipeline.channel().id().asLongText());
      }
      ProxyHandler socksHandler = SocksProxyHandlers.create(socksProxyConfig);
      socksHandler.setConnectTimeoutMillis(handshakeTimeoutMillis);
      // The SOCKS handler always goes at the head, whatever useTunneling says. Its handshake then
      // completes on the raw connection before any other handler's bytes reach the socket. The
      // handshake is bounded by handshakeTimeoutMillis.
      pipeline.addFirst("SocksProxyHandler", socksHandler);
    } else if (useTunneling) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Establish a blind forwarding proxy tunnel (with CONNECT method) for channel {}",
                     pipeline.channel().id().asLongText());
      }
      final BlindTunnelingProxyClientHandler httpProxy = new BlindTunnelingProxyClientHandler(proxyConfig);
      httpProxy.setConnectTimeoutMillis(handshakeTimeoutMillis);
      // The CONNECT tunnel also goes at the head, so the tunnel is set up before handlers closer
      // to the tail write requests through it.
      pipeline.addFirst("TunnelProxyHandler", httpProxy);
    } else {
      // Here the proxy handler sits after the handler named "reactor.left.httpCodec". That handler
      // must already be in the pipeline, or Netty's addAfter throws NoSuchElementException.
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Establish a message-forwarding proxy (without CONNECT method) for channel {}",
                     pipeline.channel().id().asLongText());
      }
      // Even though it is an HTTP handler, it works with the content and not as a tunnel
      pipeline.addAfter("reactor.left.httpCodec", "ProxyAuthHandler", new MessageForwardingProxyClientHandler(proxyConfig));
    }
  }

  private boolean isNonProxyHostAddress(String nonProxyHosts, SocketAddress socketAddress) {
    // Socket addresses that are not InetSocketAddress never match a non-proxy host, so the proxy
    // is used for them.
    if (!(socketAddress instanceof InetSocketAddress inetSocketAddress)) {
      return false;
    }

    return isNonProxyHost(nonProxyHosts, inetSocketAddress.getHostString());
  }

  /**
   * The list is comma separated and each entry is trimmed. A match needs exact, case-sensitive
   * equality with no wildcard or suffix matching. A null or empty list, or a null host, never
   * matches. For example, "localhost, [::1]" matches "localhost", "::1" and "[::1]" but not
   * "LOCALHOST".
   */
  public static boolean isNonProxyHost(String nonProxyHosts, String hostString) {
    if (nonProxyHosts == null || nonProxyHosts.isEmpty() || hostString == null) {
      return false;
    }

    String normalizedHostString = stripIpv6Brackets(hostString);

    for (String nonProxyHost : nonProxyHosts.split(",")) {
      if (normalizedHostString.equals(stripIpv6Brackets(nonProxyHost.trim()))) {
        return true;
      }
    }
    return false;
  }

  private static String stripIpv6Brackets(String host) {
    // Stripping needs length > 1, so a lone "[" is returned unchanged, and "[]" becomes an empty
    // string.
    return host != null && host.length() > 1 && host.charAt(0) == '[' && host.charAt(host.length() - 1) == ']'
        ? host.substring(1, host.length() - 1)
        : host;
  }

}
