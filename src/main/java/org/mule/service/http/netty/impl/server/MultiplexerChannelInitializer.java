/*
 * Sets up the pipeline of each HTTP/2 stream channel the multiplexer opens: an optional per-stream
 * absolute request timeout, then an adapter that hands the stream's request to the listeners in
 * the registry, sharing the connection's SSL handler and executor across all streams.
 */
package org.mule.service.http.netty.impl.server;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.handler.ssl.SslHandler;

import java.util.concurrent.Executor;

import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;

// Sharable: one instance initializes every stream channel of the connection and keeps no per-channel state
@ChannelHandler.Sharable
public class MultiplexerChannelInitializer extends ChannelInitializer<Http2StreamChannel> {

  private final HttpListenerRegistry httpListenerRegistry;
  private final SslHandler sslHandler;
  private final Executor ioExecutor;
  private final long fullRequestTimeout;

  public MultiplexerChannelInitializer(HttpListenerRegistry httpListenerRegistry, SslHandler sslHandler, Executor ioExecutor) {
    // -1 leaves the per-stream timeout out, since initChannel adds it only for values above zero.
    this(httpListenerRegistry, sslHandler, ioExecutor, -1);
  }

  public MultiplexerChannelInitializer(HttpListenerRegistry httpListenerRegistry, SslHandler sslHandler, Executor ioExecutor,
                                       long fullRequestTimeout) {
    this.httpListenerRegistry = httpListenerRegistry;
    this.sslHandler = sslHandler;
    this.ioExecutor = ioExecutor;
    this.fullRequestTimeout = fullRequestTimeout;
  }

  @Override
  protected void initChannel(Http2StreamChannel http2StreamChannel) {
    // Added before the adapter, so inbound stream frames reach the timeout handler first.
    if (fullRequestTimeout > 0) {
      http2StreamChannel.pipeline().addLast("Absolute Request Timeout",
                                            new Http2FullRequestTimeoutHandler(fullRequestTimeout));
    }
    // The SSL handler may be null, as it is for cleartext h2c connections.
    http2StreamChannel.pipeline().addLast("Delegate to Service",
                                          new NettyToMuleHttp2RequestHandlerAdapter(httpListenerRegistry, sslHandler, ioExecutor));
  }
}
