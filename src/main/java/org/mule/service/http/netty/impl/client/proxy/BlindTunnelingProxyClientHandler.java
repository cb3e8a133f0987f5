/*
 * Adapter that lets a CONNECT tunnelling step be placed in a pipeline like any handler, although
 * the handler doing the work is built from ProxyConfig up front. After handlerAdded runs, this
 * adapter is gone and only Netty's handler remains.
 */
package org.mule.service.http.netty.impl.client.proxy;

import static io.netty.handler.codec.http.HttpHeaderNames.PROXY_AUTHORIZATION;
import static org.mule.service.http.netty.impl.client.proxy.MessageForwardingProxyClientHandler.proxyAuthorization;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.proxy.HttpProxyHandler;

import java.net.InetSocketAddress;

import org.mule.runtime.http.api.client.proxy.ProxyConfig;

/**
 * Opens a tunnel through an HTTP proxy with the CONNECT method, sending Proxy-Authorization (Basic) when the proxy has
 * credentials; the connection then carries the target's traffic, TLS included, untouched. Netty's {@link HttpProxyHandler}
 * does the work: it can't be extended, so this handler puts one in its own place, under its name, once added.
 */
public class BlindTunnelingProxyClientHandler extends ChannelHandlerAdapter {

  /**
   * Built eagerly so the timeout can be set before the swap. This same instance is what ends up in
   * the pipeline.
   */
  private final HttpProxyHandler httpProxyHandler;

  public BlindTunnelingProxyClientHandler(ProxyConfig proxyConfig) {
    HttpHeaders headers = new DefaultHttpHeaders();
    // Reuses the Basic encoding from the message-forwarding handler. With no username, the CONNECT
    // goes without credentials.
    String authorization = proxyAuthorization(proxyConfig);
    if (authorization != null) {
      headers.set(PROXY_AUTHORIZATION, authorization);
    }
    httpProxyHandler = new HttpProxyHandler(new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort()), headers);
  }

  /**
   * Bounds the CONNECT handshake; 0 or less means no bound.
   */
  public void setConnectTimeoutMillis(long connectTimeoutMillis) {
    httpProxyHandler.setConnectTimeoutMillis(connectTimeoutMillis);
  }

  @Override
  public void handlerAdded(ChannelHandlerContext ctx) {
    // Keeping the name lets other code find or remove the proxy step under the name this adapter
    // was added with.
    ctx.pipeline().replace(this, ctx.name(), httpProxyHandler);
  }
}
