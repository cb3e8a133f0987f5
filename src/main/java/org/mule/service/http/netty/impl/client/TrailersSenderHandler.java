/*
 * Outbound HTTP/2 stream handler that holds back the end of a request stream until its trailers
 * future settles. Frames that don't end the stream, and streams with no future attached, pass
 * straight through. The stream-ending frame is rewritten as non-ending. When the future completes,
 * the real last frame is written on the channel's executor under the caller's promise.
 */
package org.mule.service.http.netty.impl.client;

import static org.mule.service.http.netty.impl.client.ReactorNettyClient.TRAILERS_FUTURE;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http2.DefaultHttp2DataFrame;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.DefaultHttp2HeadersFrame;
import io.netty.handler.codec.http2.Http2DataFrame;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2HeadersFrame;
import io.netty.handler.codec.http2.Http2StreamFrame;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.util.MultiMap;

/**
 * Sends the trailers of a request entity over HTTP/2, in the pipeline of the request's stream
 * channel. The frame that would end the stream is sent without ending it; once the entity's
 * trailers (the stream channel's {@link ReactorNettyClient#TRAILERS_FUTURE}) are known, a trailing
 * headers frame with them ends the stream, or an empty data frame when there are none.
 */
public class TrailersSenderHandler extends ChannelOutboundHandlerAdapter {

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
    CompletableFuture<MultiMap<String, String>> trailers = ctx.channel().attr(TRAILERS_FUTURE).get();
    // Fast path: a future that has already failed, or completed with no trailers, lets the
    // original end-of-stream frame go unchanged.
    if (trailers == null || !endsStream(msg) || trailers.isDone() && !hasTrailers(trailers)) {
      super.write(ctx, msg, promise);
      return;
    }
    // The copy keeps content and padding but clears endStream. It is written with a fresh promise,
    // so the caller's promise completes only with the final frame.
    ctx.write(msg instanceof Http2DataFrame data
        ? new DefaultHttp2DataFrame(data.content(), false, data.padding())
        : new DefaultHttp2HeadersFrame(((Http2HeadersFrame) msg).headers(), false, ((Http2HeadersFrame) msg).padding()));
    // The future may complete on any thread, so the last write is moved onto the channel's
    // executor. Failed trailers still close the stream, with an empty data frame.
    trailers.whenComplete((multiMap, error) -> ctx.executor().execute(() -> {
      Http2StreamFrame last = error != null || multiMap.isEmpty() ? new DefaultHttp2DataFrame(true)
          : new DefaultHttp2HeadersFrame(toHttp2Headers(multiMap), true);
      ctx.writeAndFlush(last, promise);
    }));
  }

  private static boolean endsStream(Object msg) {
    return msg instanceof Http2DataFrame data && data.isEndStream()
        || msg instanceof Http2HeadersFrame headers && headers.isEndStream();
  }

  private static boolean hasTrailers(CompletableFuture<MultiMap<String, String>> trailers) {
    // This is only reached after isDone is true, so join never blocks. The exceptional case is
    // checked first so that join cannot throw.
    return !trailers.isCompletedExceptionally() && !trailers.join().isEmpty();
  }

  private static Http2Headers toHttp2Headers(MultiMap<String, String> trailers) {
    Http2Headers headers = new DefaultHttp2Headers();
    for (String name : trailers.keySet()) {
      for (String value : trailers.getAll(name)) {
        // HTTP/2 requires lowercase header names. Each value of a repeated name becomes its own
        // entry.
        headers.add(name.toLowerCase(), value);
      }
    }
    return headers;
  }
}
