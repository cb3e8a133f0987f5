/*
 * Installs the last two handlers of the HTTP/1 request path on each new channel. The aggregator
 * goes first, so the forwarding handler sees either one aggregated request or a head followed by
 * content messages. Each channel gets new instances, since both handlers keep per-connection
 * state.
 */
package org.mule.service.http.netty.impl.server;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.ssl.SslHandler;

import java.util.concurrent.ExecutorService;

import org.mule.runtime.http.api.server.ServerAddress;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;

/**
 * Adds the handlers that take decoded HTTP/1 requests to their listeners: the {@link ConditionalRequestAggregator} and the
 * {@link ForwardingToListenerHandler}.
 */
public class ForwardingToListenerInitializer extends ChannelInitializer<Channel> {

  /**
   * Requests with a Content-Length up to this are aggregated; larger ones are streamed.
   */
  static final int MAX_AGGREGATED_CONTENT_LENGTH = 64 * 1024;

  /**
   * Passed on unchanged to every ForwardingToListenerHandler this initializer creates, so one
   * registry serves all connections.
   */
  private final HttpListenerRegistry httpListenerRegistry;
  private final SslHandler sslHandler;
  private final ExecutorService ioExecutor;

  /**
   * @param serverAddress the configured address; the requests' URIs take the address from the connection instead, which
   *                      knows the port actually bound.
   */
  public ForwardingToListenerInitializer(ServerAddress serverAddress, HttpListenerRegistry httpListenerRegistry,
                                         SslHandler sslHandler, ExecutorService ioExecutor) {
    this.httpListenerRegistry = httpListenerRegistry;
    this.sslHandler = sslHandler;
    this.ioExecutor = ioExecutor;
  }

  @Override
  protected void initChannel(Channel channel) {
    // The addLast order is the order in which inbound messages pass, so the aggregator must come
    // before the forwarding handler.
    channel.pipeline()
        .addLast("Request Aggregator", new ConditionalRequestAggregator(MAX_AGGREGATED_CONTENT_LENGTH))
        .addLast("Forwarding to Listener", new ForwardingToListenerHandler(httpListenerRegistry, sslHandler, ioExecutor));
  }
}
