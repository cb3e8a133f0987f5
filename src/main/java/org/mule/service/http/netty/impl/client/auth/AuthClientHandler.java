/*
 * A client-side Netty handler that answers an HTTP 401 challenge by resending the request on the
 * same channel with a new Authorization header. write() records each outbound request and, when
 * the channel carries an authentication engine, keeps a way to send the body again: retained
 * copies of the outbound chunks, a rewindable cursor entity, or a deferred publisher taken from
 * channel attributes. During handshake rounds it may strip Expect and body headers so those rounds
 * go out with an empty body. channelRead() swallows the 401, draining its body if needed, and
 * replayRequest() gets the next header from the engine, copies the last request and writes either
 * an empty body or the original one. Per-request state is reset on each new request, and
 * channelInactive releases buffers and cancels any deferred body.
 */
package org.mule.service.http.netty.impl.client.auth;

import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_LENGTH;
import static io.netty.handler.codec.http.HttpHeaderNames.EXPECT;
import static io.netty.handler.codec.http.HttpHeaderNames.WWW_AUTHENTICATE;
import static io.netty.handler.codec.http.HttpStatusClass.INFORMATIONAL;
import static java.lang.Boolean.TRUE;
import static org.mule.service.http.netty.impl.client.ClientExpectContinueHandler.EXPECT_100_CONTINUE_CTX;
import static org.mule.service.http.netty.impl.client.ReactorNettyClient.HTTP_ENTITY_ATTR;
import static org.slf4j.LoggerFactory.getLogger;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.mule.runtime.api.streaming.Cursor;
import org.mule.runtime.http.api.client.auth.HttpAuthenticationType;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.service.http.netty.impl.client.ClientExpectContinueHandler;
import org.mule.service.http.netty.impl.util.CursorUtils;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscription;
import org.slf4j.Logger;

import reactor.core.CoreSubscriber;
import reactor.netty.Connection;

/**
 * Transparent client-side authentication handler. It intercepts 401 responses, delegates header
 * generation to an {@link AuthenticationEngine}, and replays the request on the same channel.
 */
public class AuthClientHandler extends ChannelDuplexHandler {

  private static final Logger LOGGER = getLogger(AuthClientHandler.class);

  /**
   * Read on every outbound request; when it is absent, the handler only forwards messages for that
   * request.
   */
  public static final AttributeKey<AuthenticationEngine> AUTH_ENGINE_ATTR =
      AttributeKey.valueOf("AUTH_ENGINE");

  /**
   * Only Boolean.TRUE turns suppression on; null counts as off.
   */
  public static final AttributeKey<Boolean> NTLM_TYPE_1_PAYLOAD_SUPPRESSION_ENABLED_ATTR =
      AttributeKey.valueOf("NTLM_TYPE_1_PAYLOAD_SUPPRESSION_ENABLED");

  /**
   * When present, the body is not buffered and comes from this publisher once the handshake
   * reaches its final round.
   */
  public static final AttributeKey<Publisher<? extends ByteBuf>> NTLM_TYPE_1_BODY_PUBLISHER_ATTR =
      AttributeKey.valueOf("NTLM_TYPE_1_BODY_PUBLISHER");

  /**
   * Content-Length restored in the final round when the deferred request had no Expect header;
   * null leads to chunked encoding.
   */
  public static final AttributeKey<String> NTLM_TYPE_1_BODY_CONTENT_LENGTH_ATTR =
      AttributeKey.valueOf("NTLM_TYPE_1_BODY_CONTENT_LENGTH");

  public static final AttributeKey<List<String>> NTLM_TYPE_1_BODY_TRANSFER_ENCODING_ATTR =
          AttributeKey.valueOf("NTLM_TYPE_1_BODY_TRANSFER_ENCODING");

  /**
   * Called when the deferred body starts; the future it yields is completed when the body ends,
   * fails or is cancelled.
   */
  public static final AttributeKey<Supplier<CompletableFuture<Void>>> NTLM_TYPE_1_BODY_TRACKER_ATTR =
      AttributeKey.valueOf("NTLM_TYPE_1_BODY_TRACKER");

  private final String clientName;

  private AuthenticationEngine authEngine;
  /**
   * Its headers are copied for each replay; they were already changed by
   * suppressExpectAndDeferBody before being sent.
   */
  private HttpRequest lastNettyRequest;
  /**
   * True between the head of a non-full 401 and that response's LastHttpContent.
   */
  private boolean drainingBody;
  private boolean suppressChannelReadComplete;
  private String wwwAuthenticateFromChallenge;
  private HttpEntity originalEntity;
  /**
   * Retained slices owned by this handler, or null when there is no engine, a cursor entity or a
   * deferred publisher; they are released on the next request, on a header failure and on channel
   * inactivity.
   */
  private List<ByteBuf> bufferedBodyChunks;
  private boolean usesCursorStream;
  private String originalContentLength;
  /**
   * Set to List.of() instead of null on every path, so callers can call isEmpty() on it.
   */
  private List<String> originalTransferEncoding = List.of();
  private boolean originalRequestHadExpect;
  private boolean deferBodyForAuth;
  private boolean ntlmType1PayloadSuppressionEnabled;
  private boolean ntlmType1BodyDeferred;
  private Publisher<? extends ByteBuf> deferredNtlmBodyPublisher;
  private CompletableFuture<Void> deferredNtlmBodyCompletion;
  private Supplier<CompletableFuture<Void>> deferredNtlmBodyTracker;
  private DeferredBodySubscriber deferredBodySubscriber;
  /**
   * Never reset per request, so the warning is logged at most once per handler instance.
   */
  private boolean ntlmMisconfigWarned;

  public AuthClientHandler(String clientName) {
    this.clientName = clientName;
  }

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
    // A request starts a new negotiation; other messages are copied only while buffering is
    // active, and every message is still passed on.
    if (msg instanceof HttpRequest request) {
      prepareForAuthNegotiation(ctx, request);
    } else if (bufferedBodyChunks != null && !usesCursorStream) {
      bufferOutboundBodyChunk(msg);
    }
    super.write(ctx, msg, promise);
  }

  private void prepareForAuthNegotiation(ChannelHandlerContext ctx, HttpRequest request) {
    // Chunks kept from the previous request are released before a new capture begins.
    releaseBufferedBody();
    authEngine = ctx.channel().attr(AUTH_ENGINE_ATTR).get();
    lastNettyRequest = request;
    drainingBody = false;

    if (authEngine == null) {
      resetAuthState();
      return;
    }

    originalEntity = ctx.channel().attr(HTTP_ENTITY_ATTR).get();
    ntlmType1PayloadSuppressionEnabled = TRUE.equals(ctx.channel().attr(NTLM_TYPE_1_PAYLOAD_SUPPRESSION_ENABLED_ATTR).get());
    deferredNtlmBodyCompletion = null;
    deferredBodySubscriber = null;
    deferredNtlmBodyPublisher = ctx.channel().attr(NTLM_TYPE_1_BODY_PUBLISHER_ATTR).get();
    deferredNtlmBodyTracker = ctx.channel().attr(NTLM_TYPE_1_BODY_TRACKER_ATTR).get();
    // suppressExpectAndDeferBody reads this flag and authEngine, so both must be set before it is
    // called.
    ntlmType1BodyDeferred = deferredNtlmBodyPublisher != null;
    suppressExpectAndDeferBody(request, ctx);
    // Cursor content can be rewound for the replay, so it is not copied.
    usesCursorStream = !ntlmType1BodyDeferred && originalEntity != null && originalEntity.getContent() instanceof Cursor;

    if (!usesCursorStream && !ntlmType1BodyDeferred) {
      bufferedBodyChunks = new ArrayList<>();
      // A request that carries its own content has that first chunk kept as a retained slice,
      // which survives the encoder releasing the message.
      if (request instanceof HttpContent content && content.content().isReadable()) {
        bufferedBodyChunks.add(content.content().retainedSlice());
      }
    }
  }

  private void suppressExpectAndDeferBody(HttpRequest request, ChannelHandlerContext ctx) {
    boolean hasExpect = request.headers().contains(EXPECT);
    // && binds tighter than ||, so deferral happens only when the request has Expect or a deferred
    // publisher, the engine needs connection affinity and the engine has not finished.
    if (!hasExpect && !ntlmType1BodyDeferred
        || !authEngine.requiresConnectionAffinity() || authEngine.hasFinished()) {
      deferBodyForAuth = false;
      originalContentLength = null;
      originalTransferEncoding = List.of();
      originalRequestHadExpect = false;
      return;
    }
    deferBodyForAuth = true;
    originalRequestHadExpect = hasExpect;
    originalTransferEncoding = ntlmType1BodyDeferred
        ? ctx.channel().attr(NTLM_TYPE_1_BODY_TRANSFER_ENCODING_ATTR).get()
        : new ArrayList<>(request.headers().getAll(HttpHeaderNames.TRANSFER_ENCODING));
    if (originalTransferEncoding == null) {
      originalTransferEncoding = List.of();
    }

    ClientExpectContinueHandler.Expect100ContinueContext expectCtx = hasExpect
        ? ctx.channel().attr(EXPECT_100_CONTINUE_CTX).get() : null;
    if (hasExpect) {
      // With an Expect context holding length 1024, originalContentLength becomes "1024"; with no
      // context it is null, and the final round then uses chunked encoding.
      OptionalLong contentLength = expectCtx != null ? expectCtx.getContentLength() : OptionalLong.empty();
      originalContentLength = contentLength.isPresent() ? String.valueOf(contentLength.getAsLong()) : null;
    } else {
      originalContentLength = ctx.channel().attr(NTLM_TYPE_1_BODY_CONTENT_LENGTH_ATTR).get();
    }
    // The first round goes out with Content-Length 0 and no Expect; the Expect context is cleared
    // here and restored by buildReplayRequest only in the final round.
    request.headers().remove(EXPECT);
    request.headers().remove(HttpHeaderNames.TRANSFER_ENCODING);
    request.headers().set(CONTENT_LENGTH, 0);
    ctx.channel().attr(EXPECT_100_CONTINUE_CTX).set(null);
  }

  /**
   * authEngine and lastNettyRequest are left as set by the caller.
   */
  private void resetAuthState() {
    originalEntity = null;
    bufferedBodyChunks = null;
    usesCursorStream = false;
    originalContentLength = null;
    originalTransferEncoding = List.of();
    originalRequestHadExpect = false;
    deferBodyForAuth = false;
    ntlmType1PayloadSuppressionEnabled = false;
    ntlmType1BodyDeferred = false;
    deferredNtlmBodyPublisher = null;
    deferredNtlmBodyCompletion = null;
    deferredNtlmBodyTracker = null;
    deferredBodySubscriber = null;
  }

  private void bufferOutboundBodyChunk(Object msg) {
    // Both HttpContent and raw ByteBuf bodies are captured, empty ones are skipped, and retained
    // slices keep the bytes alive after the write releases the message.
    if (msg instanceof HttpContent content && content.content().isReadable()) {
      bufferedBodyChunks.add(content.content().retainedSlice());
    } else if (msg instanceof ByteBuf buf && buf.isReadable()) {
      bufferedBodyChunks.add(buf.retainedSlice());
    }
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    if (drainingBody) {
      // draining body of the 401 response, release and wait for LastHttpContent
      suppressChannelReadComplete = true;
      // Whether this is the last part is read before the release, which may free the message.
      boolean isLast = msg instanceof LastHttpContent;
      ReferenceCountUtil.release(msg);
      if (isLast) {
        drainingBody = false;
        // The replay starts only after the whole 401 body has been read.
        replayRequest(ctx);
      }
      return;
    }

    // Once the engine has finished, a further 401 is passed up the pipeline like any other
    // response.
    if (msg instanceof HttpResponse response && (response.status().code() == HttpResponseStatus.UNAUTHORIZED.code()
        && authEngine != null && !authEngine.hasFinished())) {
          LOGGER.debug("Intercepted 401 for auth type {}, will replay on the same channel", authEngine.getType());

          suppressChannelReadComplete = true;
          // The challenge is chosen before the message is released.
          wwwAuthenticateFromChallenge = selectMatchingChallenge(response.headers());

          // A full response is also LastHttpContent, so nothing is left to drain and the replay
          // starts at once.
          boolean isFullResponse = msg instanceof LastHttpContent;
          ReferenceCountUtil.release(msg);

          if (isFullResponse) {
            replayRequest(ctx);
          } else {
            drainingBody = true;
          }
          return;
    }

    stopDeferredBodyIfResponseArrived(ctx, msg);
    warnIfNtlmConfiguredButNotChallenged(msg);
    ctx.fireChannelRead(msg);
  }

  private void stopDeferredBodyIfResponseArrived(ChannelHandlerContext ctx, Object msg) {
    // Only a deferred body that is still being written is affected.
    if (deferredBodySubscriber == null || deferredNtlmBodyCompletion == null || deferredNtlmBodyCompletion.isDone()) {
      return;
    }
    // A final, non-1xx response during the body upload means the body will not complete, so the
    // connection is marked non-persistent and the rest of the body is cancelled.
    if (msg instanceof HttpResponse response && response.status().codeClass() != INFORMATIONAL) {
      Connection.from(ctx.channel()).markPersistent(false);
      cancelDeferredBody();
    }
  }

  private void warnIfNtlmConfiguredButNotChallenged(Object msg) {
    if (ntlmMisconfigWarned) {
      return;
    }
    if (msg instanceof HttpResponse response) {
        if (response.status().codeClass() == INFORMATIONAL) {
          return;
        }
        if (!shouldWarnNtlmNotChallenged(authEngine, response.status().code())) {
          return;
        }
        ntlmMisconfigWarned = true;
        LOGGER.atWarn().log("NTLM is configured for HTTP client '{}' but the server responded with HTTP {} instead of {}. "
            + "The NTLM handshake was not initiated on this connection; verify the target endpoint supports NTLM and is challenging on the first request.",
            clientName, response.status().code(), HttpResponseStatus.UNAUTHORIZED.code());
    }
  }

  /**
   * Returns {@code true} when an {@link AuthClientHandler} should warn that an NTLM endpoint responded
   * with something other than 401 while the NTLM handshake has not finished on this connection.
   */
  public static boolean shouldWarnNtlmNotChallenged(AuthenticationEngine engine, int statusCode) {
    // For example, an unfinished NTLM engine with status 200 gives true; a 401, a finished engine
    // or another auth type gives false.
    if (engine == null) {
      return false;
    }
    if (engine.getType() != HttpAuthenticationType.NTLM) {
      return false;
    }
    if (statusCode == HttpResponseStatus.UNAUTHORIZED.code()) {
      return false;
    }
    return !engine.hasFinished();
  }

  private void replayRequest(ChannelHandlerContext ctx) {
    String nextAuthHeader;
    try {
      // The engine gets the challenge value picked by selectMatchingChallenge, or null when the
      // 401 had no WWW-Authenticate header.
      nextAuthHeader = authEngine.getNextHeader(wwwAuthenticateFromChallenge);
    } catch (Exception e) {
      // Propagate unexpected errors with context.
      LOGGER.warn("Failed to compute next auth header for type {}, propagating error", authEngine.getType(), e);
      releaseBufferedBody();
      ctx.fireExceptionCaught(e);
      // The transport got no response for this request and would hold its connection until the
      // client stops: the connection is closed instead.
      ctx.close();
      return;
    }

    // Read after getNextHeader, so it tells whether the header just produced ends the handshake.
    boolean isFinalRound = authEngine.hasFinished();
    HttpRequest newRequest = buildReplayRequest(ctx, nextAuthHeader, isFinalRound);
    LOGGER.debug("Replaying request with updated Authorization header on the same channel (final={})", isFinalRound);

    ctx.write(newRequest);

    // In the final round of a request that had Expect, only the head is sent; the body is left to
    // the restored Expect100ContinueContext.
    if (deferBodyForAuth && isFinalRound && originalRequestHadExpect) {
      ctx.flush();
      return;
    }

    // Intermediate rounds end with an empty last content, matching the Content-Length 0 set by
    // adjustContentLengthForDeferredBody.
    if ((deferBodyForAuth && !isFinalRound) || shouldSuppressBodyOnReplay(isFinalRound)) {
      ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
    } else {
      writeReplayBody(ctx);
    }
  }

  private HttpRequest buildReplayRequest(ChannelHandlerContext ctx, String nextAuthHeader, boolean isFinalRound) {
    // Copying keeps lastNettyRequest unchanged for later rounds, and the new DefaultHttpRequest
    // carries no content, so the body is always written separately.
    HttpHeaders headers = lastNettyRequest.headers().copy();
    if (nextAuthHeader != null) {
      headers.set("Authorization", nextAuthHeader);
    } else {
      // A null header means the replay carries no Authorization header.
      headers.remove("Authorization");
    }
    if (deferBodyForAuth && isFinalRound && originalRequestHadExpect) {
      // re-set EXPECT header and restore the ClientExpectContinueHandler state
      // so it pauses writing the body until the server sends 100-continue
      headers.set(EXPECT, HttpHeaderValues.CONTINUE);
      restoreExpectContinueContext(ctx);
    } else {
      headers.remove(EXPECT);
      ctx.channel().attr(EXPECT_100_CONTINUE_CTX).set(null);
    }
    adjustContentLengthForDeferredBody(headers, isFinalRound);
    return new DefaultHttpRequest(lastNettyRequest.protocolVersion(),
        lastNettyRequest.method(), lastNettyRequest.uri(), headers);
  }

  private void restoreExpectContinueContext(ChannelHandlerContext ctx) {
    // The entity is rewound first so the body can be read again after 100-continue.
    CursorUtils.rewindStreamContentIfPossible(originalEntity, clientName);
    ctx.channel().attr(EXPECT_100_CONTINUE_CTX)
        .set(new ClientExpectContinueHandler.Expect100ContinueContext(originalEntity, originalContentLength));
  }

  private void adjustContentLengthForDeferredBody(HttpHeaders headers, boolean isFinalRound) {
    // For example, an intermediate round gets Content-Length 0; a final round with "1024" saved
    // gets Content-Length 1024; a final round with no saved length gets the saved
    // Transfer-Encoding, or chunked if none was saved.
    if (!deferBodyForAuth && !shouldSuppressBodyOnReplay(isFinalRound)) {
      return;
    }
    if (!isFinalRound) {
      headers.remove(HttpHeaderNames.TRANSFER_ENCODING);
      headers.set(CONTENT_LENGTH, 0);
    } else if (originalContentLength != null) {
      headers.remove(HttpHeaderNames.TRANSFER_ENCODING);
      headers.set(CONTENT_LENGTH, originalContentLength);
    } else {
      headers.remove(CONTENT_LENGTH);
      if (originalTransferEncoding.isEmpty()) {
        headers.set(HttpHeaderNames.TRANSFER_ENCODING, HttpHeaderValues.CHUNKED);
      } else {
        headers.set(HttpHeaderNames.TRANSFER_ENCODING, originalTransferEncoding);
      }
    }
  }

  private boolean shouldSuppressBodyOnReplay(boolean isFinalRound) {
    // Applies only to NTLM engines that have not finished and only when the channel attribute
    // enabled it.
    return !isFinalRound && ntlmType1PayloadSuppressionEnabled && authEngine.getType() == HttpAuthenticationType.NTLM;
  }

  private void writeReplayBody(ChannelHandlerContext ctx) {
    if (ntlmType1BodyDeferred) {
      writeDeferredNtlmBody(ctx);
    } else if (usesCursorStream) {
      replayBodyFromCursorStream(ctx);
    } else {
      replayBodyFromBufferedChunksOrEntity(ctx);
    }
  }

  /**
   * A missing publisher fails the request instead of sending a request with no body.
   */
  private void writeDeferredNtlmBody(ChannelHandlerContext ctx) {
    if (deferredNtlmBodyPublisher == null) {
      failDeferredBody(ctx, new IllegalStateException("No body publisher is available for the deferred NTLM request"));
      return;
    }

    try {
      deferredNtlmBodyCompletion = deferredNtlmBodyTracker != null ? deferredNtlmBodyTracker.get() : null;
      // Reactive entities request all data at once; others request one buffer at a time, each
      // after the last write succeeds.
      deferredBodySubscriber = new DeferredBodySubscriber(ctx, deferredNtlmBodyCompletion, originalEntity != null && originalEntity.isReactive());
      deferredNtlmBodyPublisher.subscribe(deferredBodySubscriber);
    } catch (Exception e) {
      failDeferredBody(ctx, e);
    }
  }

  /**
   * The connection is marked non-persistent because its request ended without a complete body.
   */
  private void failDeferredBody(ChannelHandlerContext ctx, Throwable failure) {
    Connection.from(ctx.channel()).markPersistent(false);
    cancelDeferredBody();
    ctx.fireExceptionCaught(failure);
  }

  private void cancelDeferredBody() {
    if (deferredBodySubscriber != null) {
      deferredBodySubscriber.cancel();
    }

    if (deferredNtlmBodyCompletion != null) {
      // The tracking future is completed even on cancellation; complete() does nothing if it is
      // already done.
      deferredNtlmBodyCompletion.complete(null);
    }
  }

  private void replayBodyFromCursorStream(ChannelHandlerContext ctx) {
    // A non-streaming cursor entity is replayed with an empty body.
    if (originalEntity != null && originalEntity.isStreaming()) {
      CursorUtils.rewindStreamContentIfPossible(originalEntity, clientName);
      streamEntityContentToChannel(ctx);
    } else {
      ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
    }
  }

  private void replayBodyFromBufferedChunksOrEntity(ChannelHandlerContext ctx) {
    List<ByteBuf> chunks = bufferedBodyChunks != null ? bufferedBodyChunks : new ArrayList<>();
    // With no buffered chunks, the entity content is read directly; with neither, an empty body is
    // sent.
    if (chunks.isEmpty() && originalEntity != null) {
      streamEntityContentToChannel(ctx);
    } else if (chunks.isEmpty()) {
      ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
    } else {
      writeBufferedChunksToChannel(ctx, chunks);
    }
  }

  private void streamEntityContentToChannel(ChannelHandlerContext ctx) {
    // try-with-resources closes the stream on success and on failure.
    try (InputStream entityStream = originalEntity.getContent()) {
      if (entityStream != null) {
        // Each read of up to 8192 bytes is copied into a new channel buffer and written without
        // flushing; one flush follows the last content.
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = entityStream.read(buffer)) != -1) {
          ByteBuf chunk = ctx.alloc().buffer(bytesRead);
          chunk.writeBytes(buffer, 0, bytesRead);
          ctx.write(new DefaultHttpContent(chunk));
        }
      }
      ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
    } catch (Exception e) {
      LOGGER.warn("Failed to replay request body for type {}, propagating error", authEngine.getType(), e);
      ctx.fireExceptionCaught(e);
    }
  }

  private void writeBufferedChunksToChannel(ChannelHandlerContext ctx, List<ByteBuf> chunks) {
    // Each chunk is written as a new retained slice, so the list keeps its own references for
    // later rounds; the last one ends the body, and the caller ensures the list is not empty.
    for (int i = 0; i < chunks.size() - 1; i++) {
      ctx.write(new DefaultHttpContent(chunks.get(i).retainedSlice()));
    }
    ctx.writeAndFlush(new DefaultLastHttpContent(chunks.get(chunks.size() - 1).retainedSlice()));
  }

  private String selectMatchingChallenge(HttpHeaders responseHeaders) {
    // Returns null when the response has no challenge.
    if (!responseHeaders.contains(WWW_AUTHENTICATE)) {
      return null;
    }
    String authTypeName = authEngine.getType().name();
    // The scheme, the first token of each header value, is compared with the type name, ignoring
    // case. With values "Negotiate" and "ntlm TlRM..." and an NTLM engine, "ntlm TlRM..." is
    // chosen. When no value matches, the first WWW-Authenticate value is used.
    return responseHeaders.getAll(WWW_AUTHENTICATE).stream()
        .filter(value -> authTypeName.equalsIgnoreCase(value.trim().split("[\\s,]", 2)[0]))
        .findAny()
        .orElseGet(() -> responseHeaders.get(WWW_AUTHENTICATE));
  }

  @Override
  public void channelReadComplete(ChannelHandlerContext ctx) {
    // A read swallowed by this handler also swallows its read-complete event; with autoRead off,
    // ctx.read() is issued so the rest of the 401 or the replayed response still arrives.
    if (suppressChannelReadComplete) {
      suppressChannelReadComplete = false;
      if (!ctx.channel().config().isAutoRead()) {
        ctx.read();
      }
    } else {
      ctx.fireChannelReadComplete();
    }
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    // A closed channel cancels any deferred body and frees buffers held for replay.
    cancelDeferredBody();
    releaseBufferedBody();
    originalEntity = null;
    super.channelInactive(ctx);
  }

  private void releaseBufferedBody() {
    if (bufferedBodyChunks != null) {
      // safeRelease does not throw if a chunk was already released.
      bufferedBodyChunks.forEach(ReferenceCountUtil::safeRelease);
      bufferedBodyChunks = null;
    }
  }

  /**
   * Writes each published ByteBuf as flushed HttpContent and counts writes in flight. The
   * terminated flag lets only one path end the body, and LastHttpContent is written only after the
   * source completes and every write has finished.
   */
  private static final class DeferredBodySubscriber implements CoreSubscriber<ByteBuf> {

    private final ChannelHandlerContext ctx;
    private final CompletableFuture<Void> completion;
    private final boolean requestAll;
    private final AtomicBoolean terminated = new AtomicBoolean();
    private final AtomicBoolean sourceCompleted = new AtomicBoolean();
    private final AtomicInteger pendingWrites = new AtomicInteger();
    private Subscription subscription;

    private DeferredBodySubscriber(ChannelHandlerContext ctx, CompletableFuture<Void> completion, boolean requestAll) {
      this.ctx = ctx;
      this.completion = completion;
      this.requestAll = requestAll;
    }

    @Override
    public void onSubscribe(Subscription subscription) {
      this.subscription = subscription;
      // A cancel that came before the subscription is applied here.
      if (terminated.get()) {
        subscription.cancel();
      } else {
        subscription.request(requestAll ? Long.MAX_VALUE : 1);
      }
    }

    @Override
    public void onNext(ByteBuf byteBuf) {
      // After termination, buffers are released here; otherwise ownership passes to the channel
      // write.
      if (terminated.get() || sourceCompleted.get()) {
        ReferenceCountUtil.safeRelease(byteBuf);
        return;
      }

      pendingWrites.incrementAndGet();
      try {
        ctx.writeAndFlush(new DefaultHttpContent(byteBuf)).addListener(future -> {
          pendingWrites.decrementAndGet();
          if (!future.isSuccess()) {
            fail(future.cause());
          } else if (sourceCompleted.get()) {
            completeIfReady();
          } else if (!requestAll) {
            // The next request(1) is sent only after the previous write succeeded, which limits
            // in-flight data to one buffer.
            ctx.executor().execute(() -> {
              if (!terminated.get() && !sourceCompleted.get()) {
                subscription.request(1);
              }
            });
          }
        });
      } catch (Exception e) {
        pendingWrites.decrementAndGet();
        ReferenceCountUtil.safeRelease(byteBuf);
        fail(e);
      }
    }

    @Override
    public void onError(Throwable throwable) {
      fail(throwable);
    }

    @Override
    public void onComplete() {
      if (terminated.get()) {
        return;
      }

      sourceCompleted.set(true);
      cancelSubscription();
      completeIfReady();
    }

    private void completeIfReady() {
      // For example, if onComplete arrives with two writes pending, it returns; each write
      // listener calls this again, and when the count reaches zero the compareAndSet lets one
      // caller write the last content.
      if (!sourceCompleted.get() || pendingWrites.get() != 0 || !terminated.compareAndSet(false, true)) {
        return;
      }

      ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT).addListener(future -> {
        if (future.isSuccess()) {
          completeBodyTracking();
        } else {
          reportFailure(future.cause());
        }
      });
    }

    private void fail(Throwable failure) {
      // Only the first terminal event reports; later failures are ignored.
      if (!terminated.compareAndSet(false, true)) {
        return;
      }
      cancelSubscription();
      reportFailure(failure);
    }

    private void cancelSubscription() {
      if (subscription != null) {
        subscription.cancel();
      }
    }

    private void reportFailure(Throwable failure) {
      // The tracking future is completed normally before the exception is fired, so anything
      // waiting on it is not left hanging.
      Connection.from(ctx.channel()).markPersistent(false);
      completeBodyTracking();
      ctx.fireExceptionCaught(failure);
    }

    private void completeBodyTracking() {
      if (completion != null) {
        completion.complete(null);
      }
    }

    private void cancel() {
      // Stops the upload without firing an exception; the caller handles the completion future.
      if (terminated.compareAndSet(false, true)) {
        cancelSubscription();
      }
    }
  }
}
