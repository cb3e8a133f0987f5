/*
 * Sets up the pipeline after ALPN. The superclass calls configurePipeline with the negotiated
 * protocol, or with the fallback when none was agreed. This class then hands the pipeline and the
 * connection's SslHandler to the HTTP/2 or HTTP/1.1 configurer. Any other protocol name is refused
 * with an exception.
 */
package org.mule.service.http.netty.impl.server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.ssl.ApplicationProtocolNames;
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler;
import io.netty.handler.ssl.SslHandler;

import java.util.function.BiConsumer;

/**
 * Once the TLS handshake is done, sets the pipeline up for the protocol ALPN chose, or for the fallback protocol when the
 * client offered none.
 */
public class HttpWithAPNServerHandler extends ApplicationProtocolNegotiationHandler {

  /**
   * Each configurer gets the pipeline and the same SslHandler given at construction.
   */
  private final BiConsumer<ChannelPipeline, SslHandler> http1Configurer;
  private final BiConsumer<ChannelPipeline, SslHandler> http2Configurer;
  private final SslHandler sslHandler;

  public HttpWithAPNServerHandler(BiConsumer<ChannelPipeline, SslHandler> http1Configurer,
                                  BiConsumer<ChannelPipeline, SslHandler> http2Configurer, SslHandler sslHandler,
                                  String fallbackProtocol) {
    super(fallbackProtocol);
    this.http1Configurer = http1Configurer;
    this.http2Configurer = http2Configurer;
    this.sslHandler = sslHandler;
  }

  @Override
  protected void configurePipeline(ChannelHandlerContext ctx, String protocol) {
    if (ApplicationProtocolNames.HTTP_2.equals(protocol)) {
      http2Configurer.accept(ctx.pipeline(), sslHandler);
    } else if (ApplicationProtocolNames.HTTP_1_1.equals(protocol)) {
      http1Configurer.accept(ctx.pipeline(), sslHandler);
    } else {
      // Reached for a negotiated protocol other than h2 or http/1.1, or for a fallback that is
      // neither.
      throw new IllegalStateException("Unsupported application protocol: " + protocol);
    }
  }
}
