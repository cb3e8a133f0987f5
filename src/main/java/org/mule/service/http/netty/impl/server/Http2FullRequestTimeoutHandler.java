/*
 * Runs in each HTTP/2 stream's own channel. A timer starts when the handler is added and is
 * cancelled when the request's end of stream arrives or the handler is removed. On expiry it
 * writes a 408 headers frame that ends the response, then a reset, and closes only the stream
 * channel.
 */
package org.mule.service.http.netty.impl.server;

import static io.netty.handler.codec.http.HttpResponseStatus.REQUEST_TIMEOUT;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.DefaultHttp2HeadersFrame;
import io.netty.handler.codec.http2.DefaultHttp2ResetFrame;
import io.netty.handler.codec.http2.Http2DataFrame;
import io.netty.handler.codec.http2.Http2Error;
import io.netty.handler.codec.http2.Http2HeadersFrame;

import java.util.concurrent.ScheduledFuture;

/**
 * Answers an HTTP/2 stream whose request has not ended within the full-request timeout with 408 and resets that stream; the
 * connection's other streams go on.
 */
public class Http2FullRequestTimeoutHandler extends ChannelInboundHandlerAdapter {

  private final long fullRequestTimeout;
  private ScheduledFuture<?> timer;

  public Http2FullRequestTimeoutHandler(long fullRequestTimeout) {
    this.fullRequestTimeout = fullRequestTimeout;
  }

  @Override
  public void handlerAdded(ChannelHandlerContext ctx) {
    // The stream channel is created on the request's headers, so the time runs from there.
    timer = ctx.executor().schedule(() -> {
      // The true flag ends the stream from the server side, so the response is only this status.
      // The frame is queued and goes out with the flush of the reset.
      ctx.write(new DefaultHttp2HeadersFrame(new DefaultHttp2Headers().status(REQUEST_TIMEOUT.codeAsText()), true));
      // NO_ERROR asks the client to stop sending the request, whose response it has whole (RFC 9113, 8.1).
      ctx.writeAndFlush(new DefaultHttp2ResetFrame(Http2Error.NO_ERROR)).addListener(ChannelFutureListener.CLOSE);
    }, fullRequestTimeout, MILLISECONDS);
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) {
    // The end of stream can come on the request headers when there is no body, on the last data
    // frame, or on a trailers frame.
    if (msg instanceof Http2HeadersFrame headers && headers.isEndStream()
        || msg instanceof Http2DataFrame data && data.isEndStream()) {
      // Cancelling a timer that has already finished or been cancelled does nothing, so repeated
      // end-of-stream frames are harmless.
      timer.cancel(false);
    }
    ctx.fireChannelRead(msg);
  }

  @Override
  public void handlerRemoved(ChannelHandlerContext ctx) {
    // Stops a pending timeout when the stream channel goes away.
    timer.cancel(false);
  }
}
