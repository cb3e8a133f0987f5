/*
 * Duplex handler for requests that expect 100-continue. On a request head whose channel carries an
 * EXPECT_100_CONTINUE_CTX and whose headers expect 100-continue, write keeps the context, starts
 * the wait timer, sets the framing and writes the head alone. Body writes from the transport are
 * then dropped until the next request head. channelRead answers a 100 by sending the body, and a
 * final status by giving up on the body. The timer's task is moved onto the channel's executor, so
 * sendBody and the fields always run on the channel's thread. Whichever of the 100 or the timer
 * clears awaiting first sends the body; the other then finds awaiting null and does nothing.
 */
package org.mule.service.http.netty.impl.client;

import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_LENGTH;
import static io.netty.handler.codec.http.HttpHeaderNames.TRANSFER_ENCODING;
import static io.netty.handler.codec.http.HttpResponseStatus.CONTINUE;
import static io.netty.handler.codec.http.HttpStatusClass.INFORMATIONAL;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.io.InputStream;
import java.util.OptionalLong;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.http.api.domain.entity.HttpEntity;

import reactor.netty.Connection;

/**
 * Sends the body of a request with {@code Expect: 100-continue} only once the peer answered 100 Continue. The request's
 * head goes out at once, framed with the context's Content-Length (chunked without one); whatever body the transport
 * writes after it is dropped, and the body is written here from the
 * entity of the channel's {@link #EXPECT_100_CONTINUE_CTX} when the 100 arrives (the 100 itself goes no further), or when
 * the peer stays silent for {@link #CONTINUE_WAIT_MILLIS}. A final status in place of the 100 ends the request without
 * its body; the connection is then not reused, since the request was never completed on it.
 */
public class ClientExpectContinueHandler extends ChannelDuplexHandler {

  /**
   * Set on the channel before the request is written, and read on each request head.
   */
  public static final AttributeKey<Expect100ContinueContext> EXPECT_100_CONTINUE_CTX =
      AttributeKey.valueOf("EXPECT_100_CONTINUE_CTX");

  /**
   * How long the body waits for the peer's answer before it is sent anyway.
   */
  static final long CONTINUE_WAIT_MILLIS = 3000;
  private static final int CHUNK_SIZE = 8 * 1024;

  private final ScheduledExecutorService scheduler;
  /**
   * The context of the request whose body is held back, while its 100 Continue is awaited.
   */
  private Expect100ContinueContext awaiting;
  /**
   * Set from the head of an expecting request until the next request: body writes from the transport are dropped.
   */
  private boolean droppingTransportBody;
  /**
   * Set when the 100 came as a head without its end, so that the LastHttpContent closing the 100
   * is swallowed as well.
   */
  private boolean droppingInformationalEnd;
  /**
   * The scheduled fallback send, kept so that a 100, a final status or a closed channel can cancel
   * it.
   */
  private ScheduledFuture<?> continueWait;

  public ClientExpectContinueHandler(ScheduledExecutorService scheduler) {
    this.scheduler = scheduler;
  }

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
    if (msg instanceof HttpRequest request) {
      // Every new request head resets the dropping, so the body of a later request on a reused
      // connection is written normally.
      droppingTransportBody = false;
      Expect100ContinueContext expectContext = ctx.channel().attr(EXPECT_100_CONTINUE_CTX).get();
      if (expectContext != null && HttpUtil.is100ContinueExpected(request)) {
        awaiting = expectContext;
        droppingTransportBody = true;
        // The scheduler runs the task on its own thread; it only queues sendBody on
        // ctx.executor(), where the handler's fields are used.
        continueWait = scheduler.schedule(() -> ctx.executor().execute(() -> sendBody(ctx)), CONTINUE_WAIT_MILLIS,
                                          TimeUnit.MILLISECONDS);
        // The transport frames the head for the empty body it writes; the framing of the entity is put back.
        HttpRequest head = request;
        // A full request is both the head and its body; its content is released and a head-only
        // request is rebuilt over the same headers.
        if (msg instanceof HttpContent content) {
          // A full request carries that empty body along with its head: only the head goes.
          content.release();
          head = new DefaultHttpRequest(request.protocolVersion(), request.method(), request.uri(), request.headers());
        }
        OptionalLong contentLength = expectContext.getContentLength();
        if (contentLength.isPresent()) {
          // A context holding " 42" gives Content-Length 42 and no Transfer-Encoding; a context
          // without a length gives chunked and no Content-Length.
          head.headers().remove(TRANSFER_ENCODING).set(CONTENT_LENGTH, contentLength.getAsLong());
        } else {
          head.headers().remove(CONTENT_LENGTH).set(TRANSFER_ENCODING, HttpHeaderValues.CHUNKED);
        }
        // The head is written with the transport's promise, so the transport's write completes
        // when the head has been written.
        ctx.write(head, promise);
        return;
      }
    } else if (droppingTransportBody && msg instanceof HttpContent) {
      ReferenceCountUtil.release(msg);
      // The dropped write still reports success, so the transport does not fail the request over a
      // body it believes it wrote.
      promise.setSuccess();
      return;
    }
    super.write(ctx, msg, promise);
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    if (droppingInformationalEnd && msg instanceof LastHttpContent) {
      droppingInformationalEnd = false;
      ReferenceCountUtil.release(msg);
      return;
    }
    if (awaiting != null && msg instanceof HttpResponse response) {
      if (response.status().code() == CONTINUE.code()) {
        // A 100 that is itself a LastHttpContent has no end to follow; any other 100 is followed
        // by an end that belongs to it.
        droppingInformationalEnd = !(msg instanceof LastHttpContent);
        ReferenceCountUtil.release(msg);
        sendBody(ctx);
        // The 100 goes no further, so with autoRead off nothing behind asks for the final response.
        if (!ctx.channel().config().isAutoRead()) {
          // The read is asked for explicitly, since the swallowed 100 leaves nothing further along
          // the pipeline to ask for it.
          ctx.read();
        }
        return;
      }
      // Other 1xx answers pass on while the body is still held back; only a final status gives up
      // on it.
      if (response.status().codeClass() != INFORMATIONAL) {
        awaiting = null;
        cancelContinueWait();
        // The request was cut short on this connection, so the pool must not hand it out again.
        Connection.from(ctx.channel()).markPersistent(false);
      }
    }
    super.channelRead(ctx, msg);
  }

  private void sendBody(ChannelHandlerContext ctx) {
    Expect100ContinueContext expectContext = awaiting;
    if (expectContext == null) {
      return;
    }
    awaiting = null;
    // Cancelled before the body is written, so a timer that fires later has nothing left to send.
    cancelContinueWait();
    HttpEntity entity = expectContext.getEntity();
    try {
      if (entity.isStreaming()) {
        InputStream content = entity.getContent();
        byte[] chunk = new byte[CHUNK_SIZE];
        int read;
        while ((read = content.read(chunk)) != -1) {
          // copiedBuffer copies the bytes because the same chunk array is reused on the next read.
          ctx.write(new DefaultHttpContent(Unpooled.copiedBuffer(chunk, 0, read)));
        }
      } else {
        // An entity held in memory goes out as one content, wrapped without copying.
        ctx.write(new DefaultHttpContent(Unpooled.wrappedBuffer(entity.getBytes())));
      }
      // The empty last content ends the body, which for chunked framing writes the final
      // zero-length chunk; the flush sends everything written above.
      ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
    } catch (Exception e) {
      // A body that fails partway leaves an incomplete request on the connection, so the
      // connection is not reused and the error is passed along the pipeline.
      Connection.from(ctx.channel()).markPersistent(false);
      ctx.fireExceptionCaught(e);
    }
  }

  private void cancelContinueWait() {
    if (continueWait != null) {
      // cancel(false) does not interrupt a task that is already running. If the timer already
      // queued sendBody, that queued call finds awaiting null.
      continueWait.cancel(false);
      continueWait = null;
    }
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    // Once the channel is closed no body can follow, so the held context and the timer are
    // dropped.
    awaiting = null;
    cancelContinueWait();
    super.channelInactive(ctx);
  }

  /**
   * What a request waiting for 100 Continue sends once it may: its entity, and the Content-Length it declared.
   */
  public static class Expect100ContinueContext {

    private final HttpEntity entity;
    private final String contentLength;

    /**
     * @param contentLength the declared Content-Length, or null when the body goes chunked.
     */
    public Expect100ContinueContext(HttpEntity entity, String contentLength) {
      this.entity = entity;
      this.contentLength = contentLength;
    }

    public HttpEntity getEntity() {
      return entity;
    }

    public OptionalLong getContentLength() {
      // The value is parsed on each call: " 42 " gives 42, null gives an empty result, and a value
      // that is not a number throws NumberFormatException.
      return contentLength == null ? OptionalLong.empty() : OptionalLong.of(Long.parseLong(contentLength.trim()));
    }
  }
}
