/*
 * Puts a time limit on each HTTP/1 request, from its first bytes to its last decoded content. The
 * pre-codec handler owns the timer, and the post-codec handler reaches it through the pipeline.
 * Both run on the channel's event loop, as does the scheduled task, so the timer field needs no
 * locking. When a request completes, the timer is cleared, and the next request's first bytes
 * start a fresh one.
 */
package org.mule.service.http.netty.impl.server;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.LastHttpContent;

import java.util.concurrent.ScheduledFuture;

/**
 * Answers an HTTP/1 request whose whole body does not arrive within the full-request timeout with 408, and closes the
 * connection. The pair of handlers surrounds the HTTP/1 codec: {@link PreCodec} starts the timer on the first bytes of a
 * request, {@link PostCodec} stops it once the decoded request ends.
 */
public final class FullRequestTimeoutHandler {

  /**
   * Sent as prebuilt bytes; its Connection: close matches the close done once the write completes.
   */
  private static final String REQUEST_TIMEOUT_RESPONSE =
      "HTTP/1.1 408 Request Timeout\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";

  private FullRequestTimeoutHandler() {}

  public static class PreCodec extends ChannelInboundHandlerAdapter {

    private final long fullRequestTimeout;
    private ScheduledFuture<?> timer;

    public PreCodec(long fullRequestTimeout) {
      this.fullRequestTimeout = fullRequestTimeout;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
      // Only the first readable buffer of a request starts the timer; later buffers find it set
      // and leave it running.
      if (timer == null && msg instanceof ByteBuf bytes && bytes.isReadable()) {
        timer = ctx.executor().schedule(() -> onTimeout(ctx), fullRequestTimeout, MILLISECONDS);
      }
      ctx.fireChannelRead(msg);
    }

    private void onTimeout(ChannelHandlerContext ctx) {
      // Once an h2c upgrade has removed the HTTP/1 codec, the per-stream timeouts apply instead.
      if (ctx.pipeline().get(HttpServerCodec.class) != null) {
        // Written as bytes, since this handler sits ahead of the codec that would encode a response object.
        ctx.writeAndFlush(Unpooled.copiedBuffer(REQUEST_TIMEOUT_RESPONSE, US_ASCII)).addListener(ChannelFutureListener.CLOSE);
      }
    }

    /**
     * Cancels without interrupting the task and clears the field, so the next request can start
     * its own timer; calling it with no timer does nothing.
     */
    void requestCompleted() {
      if (timer != null) {
        timer.cancel(false);
        timer = null;
      }
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
      requestCompleted();
    }

    /**
     * Stopping the timer here keeps it from firing after the connection has closed.
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
      requestCompleted();
      ctx.fireChannelInactive();
    }
  }

  public static class PostCodec extends ChannelInboundHandlerAdapter {

    /**
     * @param fullRequestTimeout the timeout of the {@link PreCodec} this one stops; the timer itself is the pre-codec's.
     */
    public PostCodec(long fullRequestTimeout) {}

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
      // LastHttpContent marks the end of a decoded request, whether aggregated or not.
      if (msg instanceof LastHttpContent) {
        // Looked up by type, so this finds the first PreCodec in the pipeline; the lookup returns
        // null once that handler has been removed.
        PreCodec preCodec = ctx.pipeline().get(PreCodec.class);
        if (preCodec != null) {
          preCodec.requestCompleted();
        }
      }
      ctx.fireChannelRead(msg);
    }
  }
}
