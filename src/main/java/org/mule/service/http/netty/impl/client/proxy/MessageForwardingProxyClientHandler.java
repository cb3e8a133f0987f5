/*
 * Outbound handler that redirects both halves of a plain HTTP exchange. connect goes to the proxy
 * address whatever remote was asked for. write rewrites origin-form URIs from the Host header and
 * stamps Proxy-Authorization on each request. Its static proxyAuthorization is shared with the
 * CONNECT tunnel handler.
 */
package org.mule.service.http.netty.impl.client.proxy;

import static io.netty.handler.codec.http.HttpHeaderNames.HOST;
import static io.netty.handler.codec.http.HttpHeaderNames.PROXY_AUTHORIZATION;
import static java.nio.charset.StandardCharsets.UTF_8;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpRequest;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Base64;

import org.mule.runtime.http.api.client.proxy.ProxyConfig;

/**
 * Sends plain HTTP requests through a message-forwarding proxy: the channel connects to the proxy instead of the target,
 * and each request, once past this handler, goes in absolute form ({@code http://host:port/path}) with Proxy-Authorization
 * (Basic) when the proxy has credentials. It sits between the HTTP codec and the handlers writing requests.
 */
public class MessageForwardingProxyClientHandler extends ChannelOutboundHandlerAdapter {

  private final ProxyConfig proxyConfig;
  /**
   * Computed once per handler; null means the header is never added.
   */
  private final String proxyAuthorization;

  public MessageForwardingProxyClientHandler(ProxyConfig proxyConfig) {
    this.proxyConfig = proxyConfig;
    this.proxyAuthorization = proxyAuthorization(proxyConfig);
  }

  @Override
  public void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress, SocketAddress localAddress,
                      ChannelPromise promise) {
    // The requested remoteAddress is ignored, so the target is named only through each request's
    // Host header.
    ctx.connect(new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort()), localAddress, promise);
  }

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
    if (msg instanceof HttpRequest request) {
      // Requests already in absolute form are left as they are.
      if (request.uri().startsWith("/") && request.headers().contains(HOST)) {
        request.setUri("http://" + request.headers().get(HOST) + request.uri());
      }
      if (proxyAuthorization != null) {
        // set replaces any Proxy-Authorization the request already had.
        request.headers().set(PROXY_AUTHORIZATION, proxyAuthorization);
      }
    }
    super.write(ctx, msg, promise);
  }

  /**
   * @return the Basic Proxy-Authorization value for the proxy's credentials, or null when it has no username.
   */
  static String proxyAuthorization(ProxyConfig proxyConfig) {
    // A null username means no credentials, even when a password is set.
    if (proxyConfig.getUsername() == null) {
      return null;
    }
    // A null password is encoded as empty: user "u" gives "u:" before Base64.
    String password = proxyConfig.getPassword() != null ? proxyConfig.getPassword() : "";
    return "Basic " + Base64.getEncoder().encodeToString((proxyConfig.getUsername() + ":" + password).getBytes(UTF_8));
  }
}
