/*
 * Last inbound handler of an HTTP/1 pipeline. It turns each decoded request into a call of the
 * inherited forward logic, with either a byte-array entity or a streamed one that later content
 * messages feed. It writes the listener's response back as HTTP/1 head and content objects. The
 * request's protocol version is remembered so that the response head uses it. writeHead only
 * queues the head; writeContent flushes it together with the first content.
 */
package org.mule.service.http.netty.impl.server;

import static io.netty.handler.codec.http.HttpResponseStatus.BAD_REQUEST;
import static io.netty.handler.codec.http.HttpResponseStatus.REQUEST_HEADER_FIELDS_TOO_LARGE;
import static io.netty.handler.codec.http.HttpResponseStatus.REQUEST_URI_TOO_LONG;
import static org.mule.service.http.netty.impl.util.HttpResponseCreatorUtils.isEmptyResponseStatus;
import static org.mule.service.http.netty.impl.util.HttpResponseCreatorUtils.toMultiMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.TooLongFrameException;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.TooLongHttpLineException;
import io.netty.handler.ssl.SslHandler;

import java.util.concurrent.Executor;

import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.netty.impl.message.content.NettyFeedableHttpEntity;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;

/**
 * Takes decoded HTTP/1 requests to their listeners: an aggregated request with its body as bytes, any other one with a body
 * streamed as its chunks arrive. A request the codec could not decode is answered with an error and the connection closed.
 */
public class ForwardingToListenerHandler extends AbstractRequestForwardingHandler {

  /**
   * Version of the latest request read, HTTP/1.1 until one arrives; writeHead answers in it.
   */
  private HttpVersion protocolVersion = HttpVersion.HTTP_1_1;

  public ForwardingToListenerHandler(HttpListenerRegistry httpListenerRegistry, SslHandler sslHandler, Executor ioExecutor) {
    super(httpListenerRegistry, sslHandler, ioExecutor);
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) {
    // A FullHttpRequest is also an HttpRequest and an HttpContent, so it must be tested first, or
    // it would be forwarded as a streamed request.
    if (msg instanceof FullHttpRequest request) {
      try {
        // Decoding failures are read from the aggregated request's decoder result, before any
        // listener sees it.
        if (request.decoderResult().isFailure()) {
          rejectUndecodable(ctx, request.decoderResult().cause());
          return;
        }
        ByteBuf content = request.content();
        // The bytes are copied out of the buffer, which is why the request can be released in the
        // finally block even after forwarding.
        forward(ctx, request, content.isReadable() ? new ByteArrayHttpEntity(ByteBufUtil.getBytes(content))
            : new EmptyHttpEntity());
      } finally {
        // Released on every path, the rejection included, since this handler is the message's last
        // consumer.
        request.release();
      }
    } else if (msg instanceof HttpRequest request) {
      // Without a Content-Length, the streamed entity gets the unknown-length marker, as for a
      // chunked body.
      forward(ctx, request,
              streamedEntity(HttpUtil.getContentLength(request, NettyFeedableHttpEntity.UNKNOWN_CONTENT_LENGTH)));
    } else if (msg instanceof HttpContent content) {
      // Only the last content carries trailers; other chunks pass null for them.
      feed(content.content(), content instanceof LastHttpContent,
           content instanceof LastHttpContent last ? toMultiMap(last.trailingHeaders()) : null);
    } else {
      ctx.fireChannelRead(msg);
    }
  }

  private void forward(ChannelHandlerContext ctx, HttpRequest request, HttpEntity entity) {
    protocolVersion = request.protocolVersion();
    forward(ctx, request.method().name(), request.uri(), request.headers().get(HttpHeaderNames.HOST),
            request.headers().iteratorCharSequence(), entity);
  }

  private static void rejectUndecodable(ChannelHandlerContext ctx, Throwable cause) {
    // TooLongHttpLineException is a subclass of TooLongFrameException, so it is tested first. An
    // over-long request line gives 414, other over-long parts give 431, and any other failure
    // gives 400.
    HttpResponseStatus status = cause instanceof TooLongHttpLineException ? REQUEST_URI_TOO_LONG
        : cause instanceof TooLongFrameException ? REQUEST_HEADER_FIELDS_TOO_LARGE : BAD_REQUEST;
    // HTTP/1.1 is used whatever the request said, since the request's version may be the part that
    // failed to decode.
    DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
    HttpUtil.setContentLength(response, 0);
    // Connection: close tells the client the connection ends, and the CLOSE listener closes it
    // once the response is written.
    HttpUtil.setKeepAlive(response, false);
    ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
  }

  @Override
  protected void writeHead(ChannelHandlerContext ctx, HttpResponse response, long contentLength) {
    String reasonPhrase = response.getReasonPhrase();
    // An empty or missing reason phrase falls back to Netty's status for the code; a custom phrase
    // builds a new status object.
    HttpResponseStatus status = reasonPhrase == null || reasonPhrase.isEmpty() ? HttpResponseStatus.valueOf(response.getStatusCode())
        : new HttpResponseStatus(response.getStatusCode(), reasonPhrase);
    DefaultHttpResponse nettyResponse = new DefaultHttpResponse(protocolVersion, status);
    for (String name : response.getHeaderNames()) {
      nettyResponse.headers().add(name, response.getHeaderValues(name));
    }
    // Statuses that must carry no body get neither Content-Length nor chunked encoding.
    if (!isEmptyResponseStatus(status.code())) {
      // A known length, even 0, sets Content-Length and drops any Transfer-Encoding the listener
      // set, since the two must not appear together. A negative length, such as -1, means unknown
      // and switches to chunked.
      if (contentLength >= 0) {
        nettyResponse.headers().remove(HttpHeaderNames.TRANSFER_ENCODING);
        HttpUtil.setContentLength(nettyResponse, contentLength);
      } else {
        HttpUtil.setTransferEncodingChunked(nettyResponse, true);
      }
    }
    // Written without a flush; the head goes out with the first writeContent call.
    ctx.write(nettyResponse);
  }

  @Override
  protected ChannelFuture writeContent(ChannelHandlerContext ctx, ByteBuf content, boolean last) {
    return ctx.writeAndFlush(last ? new DefaultLastHttpContent(content) : new DefaultHttpContent(content));
  }
}
