/*
 * Base inbound handler for the HTTP server. A subclass decodes its protocol and calls forward once
 * per request head, streamedEntity when the body is still arriving, and feed for each later piece.
 * forward builds the request, routes it through the listener registry and runs the handler on the
 * I/O executor. Each response callback is chained on the previous response's future, so responses
 * go out in request order. sendResponse writes them through the subclass's writeHead and
 * writeContent.
 */
package org.mule.service.http.netty.impl.server;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.ssl.SslHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.request.HttpRequestBuilder;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;
import org.mule.service.http.netty.impl.message.content.NettyFeedableHttpEntity;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;
import org.mule.service.http.netty.impl.util.NettyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the HTTP/1 and HTTP/2 forwarding handlers share: building the {@link HttpRequest}, streaming a body that is still
 * arriving into it, handing it to the listener registered for its path and method on the I/O executor (404 when there is
 * none), and writing the listener's response, of known length or streamed, through the protocol's {@link #writeHead} and
 * {@link #writeContent}.
 */
abstract class AbstractRequestForwardingHandler extends ChannelInboundHandlerAdapter {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRequestForwardingHandler.class);
  /**
   * Size of the read buffer for streamed responses; each non-empty read becomes one content write.
   */
  private static final int RESPONSE_CHUNK_SIZE = 8192;
  /**
   * Used for responses this class makes itself, where no one awaits the outcome; failures are only
   * logged at debug.
   */
  private static final ResponseStatusCallback IGNORE_STATUS = new ResponseStatusCallback() {

    @Override
    public void responseSendFailure(Throwable throwable) {
      LOGGER.debug("Could not send a response", throwable);
    }

    @Override
    public void responseSendSuccessfully() {}
  };

  private final HttpListenerRegistry httpListenerRegistry;
  private final Executor ioExecutor;
  private final String scheme;
  /**
   * Entity of the request whose body is still arriving. It is null when no body is pending or
   * after the listener stopped reading.
   */
  private NettyFeedableHttpEntity streamedEntity;
  // Completes once the response to the last request forwarded is written, so the next one waits
  // for it: HTTP/1.1 answers pipelined requests in their order.
  private CompletableFuture<Void> lastResponse = CompletableFuture.completedFuture(null);

  AbstractRequestForwardingHandler(HttpListenerRegistry httpListenerRegistry, SslHandler sslHandler, Executor ioExecutor) {
    this.httpListenerRegistry = httpListenerRegistry;
    this.ioExecutor = ioExecutor;
    // Used only to build absolute URIs for origin-form targets.
    this.scheme = sslHandler == null ? "http" : "https";
  }

  /**
   * Writes the status line or headers of the response.
   *
   * @param contentLength the body's length, or -1 when it is streamed with no known length.
   */
  protected abstract void writeHead(ChannelHandlerContext ctx, HttpResponse response, long contentLength);

  /**
   * Writes a piece of the response's body; the last one ends the response.
   */
  protected abstract ChannelFuture writeContent(ChannelHandlerContext ctx, ByteBuf content, boolean last);

  /**
   * @return an entity fed with the body as it arrives through {@link #feed}.
   */
  protected HttpEntity streamedEntity(long contentLength) {
    // Replaces any earlier streamed entity without ending it.
    streamedEntity = new NettyFeedableHttpEntity(contentLength);
    return streamedEntity;
  }

  /**
   * Feeds a piece of the body to the entity of the request being streamed, and releases it.
   */
  protected void feed(ByteBuf content, boolean last, MultiMap<String, String> trailers) {
    try {
      // Content that arrives with no pending entity is still released by the finally block.
      if (streamedEntity == null) {
        return;
      }
      if (content.isReadable()) {
        streamedEntity.feed(NettyUtils.toNioBuffer(content));
      }
      // Clearing the field after the last piece means later pieces are released without being fed.
      if (last) {
        streamedEntity.completeWithTrailers(trailers);
        streamedEntity = null;
      }
    } catch (IOException | RuntimeException e) {
      // The listener stopped reading the body: the rest of it is dropped.
      LOGGER.debug("Dropping request content", e);
      // Later pieces of this body are released unread until a new streamed entity is set.
      streamedEntity = null;
    } finally {
      // This handler owns each content buffer it receives, so every path releases it, including
      // the early return.
      content.release();
    }
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    // A body cut short reaches the listener's reader as an IOException instead of leaving it
    // waiting.
    if (streamedEntity != null) {
      streamedEntity.error(new IOException("The connection closed before the whole request body arrived"));
      streamedEntity = null;
    }
    super.channelInactive(ctx);
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    LOGGER.debug("Closing the connection after an error", cause);
    // Closing the channel fires channelInactive, which fails any body still being streamed.
    ctx.close();
  }

  /**
   * Builds the request and hands it to its listener on the I/O executor; the response is written back when it is ready.
   *
   * @param target    the request target: a path with its query, or an absolute URI.
   * @param authority the Host (or :authority) of the request; null for the address the connection was accepted on.
   * @param headers   the headers; pseudo-headers (starting with ':') are left out.
   */
  protected void forward(ChannelHandlerContext ctx, String method, String target, CharSequence authority,
                         Iterator<Map.Entry<CharSequence, CharSequence>> headers, HttpEntity entity) {
    // The new tail of the response chain is set before anything can answer, so even an early 400
    // or 404 waits its turn.
    CompletableFuture<Void> previousResponse = lastResponse;
    CompletableFuture<Void> written = lastResponse = new CompletableFuture<>();
    // This runs only after the previous response's write. thenRun runs on the thread that
    // completed that future, or at once in the caller's thread if it was already done.
    HttpResponseReadyCallback responseCallback = (response, statusCallback) -> previousResponse.thenRun(() -> {
      if (ctx.executor().inEventLoop()) {
        // Reading the body may block, which the event loop must not.
        ioExecutor.execute(() -> sendResponse(ctx, response, statusCallback, written));
      } else {
        // Off the event loop, the response is sent on the current thread.
        sendResponse(ctx, response, statusCallback, written);
      }
    });
    HttpRequest request;
    try {
      // URI.create throws IllegalArgumentException for a target it cannot parse, such as one
      // containing a space, and that becomes a 400.
      request = buildRequest(ctx, method, target, authority, headers, entity);
    } catch (IllegalArgumentException e) {
      responseCallback.responseReady(errorResponse(400, "Bad Request"), IGNORE_STATUS);
      return;
    }
    // Routing uses the built request, so the path and method come from the parsed URI.
    RequestHandler handler = httpListenerRegistry.getRequestHandler(request);
    if (handler == null) {
      responseCallback.responseReady(errorResponse(404, "Not Found"), IGNORE_STATUS);
      return;
    }
    try {
      // The listener may block, so it never runs on the event loop. It receives the ordered
      // callback built above.
      ioExecutor.execute(() -> {
        try {
          handler.handleRequest(new HttpRequestContext(request), responseCallback);
        } catch (RuntimeException e) {
          LOGGER.warn("The request handler failed", e);
          responseCallback.responseReady(errorResponse(500, "Internal Server Error"), IGNORE_STATUS);
        }
      });
    } catch (RejectedExecutionException e) {
      // A saturated or shut-down executor refuses the task, and the client gets a 503 instead of
      // no answer.
      responseCallback.responseReady(errorResponse(503, "Service Unavailable"), IGNORE_STATUS);
    }
  }

  private HttpRequest buildRequest(ChannelHandlerContext ctx, String method, String target, CharSequence authority,
                                   Iterator<Map.Entry<CharSequence, CharSequence>> headers, HttpEntity entity) {
    HttpRequestBuilder builder = HttpRequest.builder().method(method).entity(entity);
    while (headers.hasNext()) {
      Map.Entry<CharSequence, CharSequence> header = headers.next();
      // Pseudo-headers such as :path belong to HTTP/2 framing, not to the request's headers.
      if (header.getKey().charAt(0) != ':') {
        builder.addHeader(header.getKey().toString(), header.getValue().toString());
      }
    }
    MultiMap<String, String> queryParams = new MultiMap<>();
    // Repeated names keep every value: ?a=1&a=2 puts both 1 and 2 under a.
    new QueryStringDecoder(target).parameters().forEach((name, values) -> values.forEach(value -> queryParams.put(name, value)));
    if (authority == null) {
      InetSocketAddress local = (InetSocketAddress) ctx.channel().localAddress();
      authority = local.getHostString() + ":" + local.getPort();
    }
    return builder.queryParams(queryParams).uri(target.startsWith("/") ? URI.create(scheme + "://" + authority + target)
        : URI.create(target)).build();
  }

  private static HttpResponse errorResponse(int statusCode, String reasonPhrase) {
    return HttpResponse.builder().statusCode(statusCode).reasonPhrase(reasonPhrase).build();
  }

  /**
   * Writes the response: an entity of known content in one piece, a streamed one in chunks as it is read.
   */
  private void sendResponse(ChannelHandlerContext ctx, HttpResponse response, ResponseStatusCallback statusCallback,
                            CompletableFuture<Void> written) {
    HttpEntity entity = response.getEntity();
    try {
      ChannelFuture lastWrite;
      // The streaming branch reads in a blocking loop, which is why the send is kept off the event
      // loop.
      if (entity.isStreaming()) {
        // getBytesLength is optional; when it is empty, -1 is passed.
        writeHead(ctx, response, entity.getBytesLength().orElse(-1));
        try (InputStream content = entity.getContent()) {
          byte[] buffer = new byte[RESPONSE_CHUNK_SIZE];
          // Reads until -1, and a read of 0 writes nothing. Each chunk is copied because the
          // buffer is reused by the next read.
          for (int read = content.read(buffer); read >= 0; read = content.read(buffer)) {
            if (read > 0) {
              writeContent(ctx, Unpooled.copiedBuffer(buffer, 0, read), false);
            }
          }
        }
        // The empty last piece ends the response after every chunk; its future is the one the
        // status callback waits on.
        lastWrite = writeContent(ctx, Unpooled.EMPTY_BUFFER, true);
      } else {
        byte[] content = entity.getBytes();
        writeHead(ctx, response, content.length);
        // With known content, the head gets the exact array length: 12 bytes gives length 12. The
        // body then goes in a single last piece.
        lastWrite = writeContent(ctx, Unpooled.wrappedBuffer(content), true);
      }
      if (lastWrite.isDone()) {
        // A write refused by an event loop that is shut down has failed already, and that loop
        // would never run a listener.
        notifyStatus(lastWrite, statusCallback);
      } else {
        lastWrite.addListener(future -> notifyStatus(lastWrite, statusCallback));
      }
    } catch (IOException | RuntimeException e) {
      // Part of the response may be out already, so the connection cannot carry on.
      ctx.close();
      statusCallback.responseSendFailure(e);
    } finally {
      // Completing in finally releases the next queued response whatever happened, as soon as the
      // writes are queued rather than flushed.
      written.complete(null);
    }
  }

  private static void notifyStatus(ChannelFuture lastWrite, ResponseStatusCallback statusCallback) {
    // Called only with a done future, so isSuccess and cause no longer change.
    if (lastWrite.isSuccess()) {
      statusCallback.responseSendSuccessfully();
    } else {
      statusCallback.responseSendFailure(lastWrite.cause());
    }
  }
}
