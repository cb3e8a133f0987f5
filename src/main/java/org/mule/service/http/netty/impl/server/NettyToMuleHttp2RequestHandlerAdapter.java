/*
 * Serves one stream. The first headers frame becomes the request and is forwarded with an empty or
 * streamed entity, and later frames feed that entity until end of stream. The response head is
 * written as a headers frame that never ends the stream, so the stream ends only with a data frame
 * whose last flag is set, even for an empty body.
 */
package org.mule.service.http.netty.impl.server;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http2.DefaultHttp2DataFrame;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.DefaultHttp2HeadersFrame;
import io.netty.handler.codec.http2.Http2DataFrame;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2HeadersFrame;
import io.netty.handler.ssl.SslHandler;

import java.util.Set;
import java.util.concurrent.Executor;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;
import org.mule.service.http.netty.impl.util.HttpResponseCreatorUtils;

/**
 * Serves one HTTP/2 stream: turns its headers and data frames into a request for its listener, and writes the listener's
 * response as headers and data frames.
 */
public class NettyToMuleHttp2RequestHandlerAdapter extends AbstractRequestForwardingHandler {

  /**
   * Connection-specific headers, which HTTP/2 does not allow.
   */
  private static final Set<String> CONNECTION_HEADERS = Set.of("connection", "keep-alive", "proxy-connection",
                                                               "transfer-encoding", "upgrade");

  /**
   * Tells the request headers, always the first headers frame on a stream, apart from a later
   * trailers frame.
   */
  private boolean requestStarted;

  public NettyToMuleHttp2RequestHandlerAdapter(HttpListenerRegistry httpListenerRegistry, SslHandler sslHandler,
                                               Executor ioExecutor) {
    super(httpListenerRegistry, sslHandler, ioExecutor);
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) {
    if (msg instanceof Http2HeadersFrame headersFrame && !requestStarted) {
      requestStarted = true;
      Http2Headers headers = headersFrame.headers();
      CharSequence contentLength = headers.get(HttpHeaderNames.CONTENT_LENGTH);
      // The :authority pseudo-header takes the place of HTTP/1's Host. A headers frame that ends
      // the stream means no body; otherwise the entity is fed by data frames, with its length
      // taken from any content-length header.
      forward(ctx, headers.method().toString(), headers.path().toString(), headers.authority(), headers.iterator(),
              headersFrame.isEndStream() ? new EmptyHttpEntity()
                  : streamedEntity(HttpResponseCreatorUtils.parseContentLength(contentLength == null ? null
                      : contentLength.toString())));
    } else if (msg instanceof Http2HeadersFrame trailersFrame) {
      // Trailers end the request, so an empty buffer is fed with the last flag and the trailer
      // fields.
      feed(Unpooled.EMPTY_BUFFER, true, HttpResponseCreatorUtils.toMultiMap(trailersFrame.headers()));
    } else if (msg instanceof Http2DataFrame dataFrame) {
      // Data frames carry no trailers, so an empty map goes with them.
      feed(dataFrame.content(), dataFrame.isEndStream(), MultiMap.emptyMultiMap());
    } else {
      ctx.fireChannelRead(msg);
    }
  }

  @Override
  protected void writeHead(ChannelHandlerContext ctx, HttpResponse response, long contentLength) {
    // Only the numeric status goes out; HTTP/2 has no reason phrase.
    Http2Headers headers = new DefaultHttp2Headers().status(String.valueOf(response.getStatusCode()));
    for (String name : response.getHeaderNames()) {
      // Names are matched as given, against a lower-case set.
      if (!CONNECTION_HEADERS.contains(name)) {
        response.getHeaderValues(name).forEach(value -> headers.add(name, value));
      }
    }
    if (contentLength >= 0) {
      // setLong replaces any content-length copied from the listener's headers; with a negative
      // length, the copied headers stay as they were.
      headers.setLong(HttpHeaderNames.CONTENT_LENGTH, contentLength);
    }
    // Queued without a flush and without end of stream; the first writeContent flushes it.
    ctx.write(new DefaultHttp2HeadersFrame(headers, false));
  }

  @Override
  protected ChannelFuture writeContent(ChannelHandlerContext ctx, ByteBuf content, boolean last) {
    return ctx.writeAndFlush(new DefaultHttp2DataFrame(content, last));
  }
}
