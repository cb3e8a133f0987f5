/*
 * Sends HTTP requests through a Reactor Netty client and completes a CompletableFuture with the
 * response. sendAsyncRequest builds one reactive pipeline: a redirect policy backed by a
 * RedirectHelper, per-connection channel attributes that handlers in the channel pipeline read,
 * the request body publisher, and response handling in receiveContent, which either streams the
 * body into a feedable response or aggregates it whole. A scheduled guard bounds name resolution
 * by the response timeout when the I/O executor can schedule tasks. With NTLM payload suppression
 * on, the body of the type 1 request is held back and stored on the channel for the auth handler
 * to send later. The caller's MDC is installed on connect and the thread's previous MDC is
 * restored when the pipeline ends.
 */
package org.mule.service.http.netty.impl.client;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.api.util.Reference;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.auth.HttpAuthenticationType;
import org.mule.runtime.http.api.domain.entity.EntitySubscription;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.entity.multipart.MultipartHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.netty.impl.HttpResponseException;
import org.mule.service.http.netty.impl.client.auth.AuthClientHandler;
import org.mule.service.http.netty.impl.client.auth.AuthenticationEngine;
import org.mule.service.http.netty.impl.message.HttpResponseCreator;
import org.mule.service.http.netty.impl.message.ReactorNettyResponseWrapper;
import org.mule.service.http.netty.impl.server.util.HttpParser;
import org.mule.service.http.netty.impl.streaming.ReadPolicy;
import org.mule.service.http.netty.impl.util.CursorUtils;
import org.mule.service.http.netty.impl.util.HttpResponseCreatorUtils;
import org.mule.service.http.netty.impl.util.HttpUtils;
import org.mule.service.http.netty.impl.util.MuleToNettyUtils;
import org.mule.service.http.netty.impl.util.NettyUtils;
import org.mule.service.http.netty.impl.util.ReactorNettyUtils;
import org.mule.service.http.netty.impl.util.RedirectHelper;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;
import reactor.core.publisher.Mono;
import reactor.netty.ByteBufFlux;
import reactor.netty.Connection;
import reactor.netty.channel.ChannelOperations;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.client.HttpClientResponse;

/**
 * Fields hold only configuration fixed at construction; per-request state lives in locals of
 * sendAsyncRequest and in channel attributes.
 */
public class ReactorNettyClient {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReactorNettyClient.class);

  /**
   * The redirect predicate throws once redirectedFrom already holds this many URIs, so at most
   * five redirects are followed and a sixth redirect response fails the request.
   */
  private static final int MAX_REDIRECTS = 5;
  /**
   * Matched case-insensitively against the start of each Authorization value, trailing space
   * included, so "ntlm abc" matches but "NTLMabc" does not.
   */
  private static final String NTLM_AUTHORIZATION_PREFIX = "NTLM ";
  /**
   * Set only on HTTP/2 stream channels, where TrailersSenderHandler picks up the entity's
   * trailers.
   */
  static final AttributeKey<CompletableFuture<MultiMap<String, String>>> TRAILERS_FUTURE =
      AttributeKey.valueOf("TRAILERS_FUTURE");
  /**
   * These keys carry per-request options set in doOnConnected, so handlers installed elsewhere in
   * the channel pipeline can read them.
   */
  static final AttributeKey<Boolean> ALWAYS_SEND_BODY_KEY = AttributeKey.valueOf("ALWAYS_SEND_BODY");
  static final AttributeKey<Boolean> REDIRECT_CHANGE_METHOD = AttributeKey.valueOf("REDIRECT_CHANGE_METHOD");
  public static final AttributeKey<HttpEntity> HTTP_ENTITY_ATTR = AttributeKey.valueOf("HTTP_ENTITY");
  /**
   * Returns false for every buffer, so send() never flushes after an individual chunk of the body.
   */
  public static final Predicate<ByteBuf> AVOID_PREEMPTIVE_FLUSHES_PREDICATE = byteBuf -> false;

  private final String clientName;
  private final HttpClient httpClient;
  private final Executor ioExecutor;
  private final boolean streamingEnabled;
  private final boolean filterSensitiveHeadersOnRedirect;
  /**
   * Zero or negative disables response read throttling; see responseReadPolicy.
   */
  private final int responseBufferHighWatermark;
  private final boolean ntlmAvoidSendPayloadOnType1;

  /**
   * Keeps NTLM type 1 payload suppression off.
   */
  public ReactorNettyClient(String clientName, HttpClient httpClient, Executor ioExecutor, boolean streamingEnabled,
                            boolean filterSensitiveHeadersOnRedirect, int responseBufferHighWatermark) {
    this(clientName, httpClient, ioExecutor, streamingEnabled, filterSensitiveHeadersOnRedirect,
         responseBufferHighWatermark, false);
  }

  public ReactorNettyClient(String clientName, HttpClient httpClient, Executor ioExecutor, boolean streamingEnabled,
                            boolean filterSensitiveHeadersOnRedirect, int responseBufferHighWatermark,
                            boolean ntlmAvoidSendPayloadOnType1) {
    this.clientName = clientName;
    this.httpClient = httpClient;
    this.ioExecutor = ioExecutor;
    this.streamingEnabled = streamingEnabled;
    this.filterSensitiveHeadersOnRedirect = filterSensitiveHeadersOnRedirect;
    this.responseBufferHighWatermark = responseBufferHighWatermark;
    this.ntlmAvoidSendPayloadOnType1 = ntlmAvoidSendPayloadOnType1;
  }

  public HttpClient getHttpClient() {
    return httpClient;
  }

  /**
   * Returns the future at once; it is completed from receiveContent, from doOnError, or by the
   * resolve guard's timeout. An HttpResponseException still completes it normally with the
   * response it carries, so error status codes reach the caller as responses.
   */
  public CompletableFuture<HttpResponse> sendAsyncRequest(HttpRequest request, HttpRequestOptions options,
                                                          HttpHeaders headersToAdd, AuthenticationEngine authEngine) {
    CompletableFuture<HttpResponse> result = new CompletableFuture<>();
    // One helper serves the whole redirect chain of this request, shared by the redirect
    // predicate, the header callback and the send lambda.
    final RedirectHelper redirectHelper = new RedirectHelper(headersToAdd, filterSensitiveHeadersOnRedirect);
    final URI uri = HttpUtils.uriWithQueryParams(request);
    // Captured on the calling thread because the connection callbacks run on I/O threads, which do
    // not carry the caller's MDC.
    final Map<String, String> propagatedMdc = MDC.getCopyOfContextMap();
    Reference<Map<String, String>> overriddenMDC = new Reference<>();

    // Decided from the original headers; each send attempt decides again against its actual
    // headers further down.
    final boolean deferNtlmType1Body = shouldDeferNtlmType1Body(request, headersToAdd, authEngine);
    // Built up front because it is stored on the channel and consumed later by the NTLM handler
    // rather than by send().
    final Publisher<? extends ByteBuf> deferredNtlmBodyPublisher =
        deferNtlmType1Body ? entityPublisher(request, headersToAdd) : null;
    // Snapshot the body framing headers used when the deferred body is sent later
    final List<String> deferredBodyTransferEncoding =
        deferNtlmType1Body ? List.copyOf(headersToAdd.getAll(HttpHeaderNames.TRANSFER_ENCODING)) : List.of();
    // A length is only kept when no Transfer-Encoding is set; for example a 42-byte entity without
    // Transfer-Encoding stores "42", while a chunked request stores null.
    final String deferredBodyContentLength =
        deferNtlmType1Body && deferredBodyTransferEncoding.isEmpty() ? contentLength(request.getEntity(), headersToAdd) : null;

    LOGGER.debug("Sending request to '{}' with headers: {}", uri, headersToAdd);

    // Rewinds a repeatable stream so the body is read from its start.
    CursorUtils.rewindStreamContentIfPossible(request.getEntity(), clientName);

    // Filled only after subscribe() returns, so the guard may fire while it is still empty;
    // resolveTimedOut then tells the code after subscribe() to dispose.
    final AtomicReference<Disposable> subscription = new AtomicReference<>();
    final AtomicReference<ScheduledFuture<?>> resolveGuard = new AtomicReference<>();
    final AtomicBoolean resolveTimedOut = new AtomicBoolean();
    // Once the result is completed, the resolve timeout guard is no longer needed
    result.whenComplete((response, error) -> cancelResolveGuard(resolveGuard));
    Disposable disposable = httpClient
        .followRedirect((req, res) -> {
          if (!options.isFollowsRedirect()) {
            return false;
          }
          if (!redirectHelper.isRedirectStatusCode(res.status().code())) {
            return false;
          }
          if (req.redirectedFrom().length >= MAX_REDIRECTS) {
            throw new MuleRuntimeException(new MaxRedirectException("Max redirects limit reached."));
          }
          // Records the redirect so addRedirectionHeadersToRedirectedRequest can set up the next
          // request's headers.
          redirectHelper.handleRedirectResponse(res);
          return true;
        }, redirectHelper::addRedirectionHeadersToRedirectedRequest)
            .doOnConnected(connection -> {
              LOGGER.debug("On Connected. Client {}, connection {}", clientName, connection);
              // The thread's own MDC is saved and the caller's is installed, so logs from the
              // connection carry the caller's context; it is restored however the request ends.
              overriddenMDC.set(MDC.getCopyOfContextMap());
              MDC.setContextMap(propagatedMdc);

              // The auth engine and the suppression flag are read by AuthClientHandler on this
              // channel.
              connection.channel().attr(AuthClientHandler.AUTH_ENGINE_ATTR).set(authEngine);
              connection.channel().attr(AuthClientHandler.NTLM_TYPE_1_PAYLOAD_SUPPRESSION_ENABLED_ATTR)
                  .set(ntlmAvoidSendPayloadOnType1);
              connection.channel().attr(HTTP_ENTITY_ATTR).set(request.getEntity());
              connection.channel().attr(ALWAYS_SEND_BODY_KEY).set(options.shouldSendBodyAlways());
              connection.channel().attr(REDIRECT_CHANGE_METHOD).set(redirectHelper.shouldChangeMethod());
              connection.channel().attr(RemoveContentLengthHandler.REMOVE_CONTENT_LENGTH_ATTR)
                  .set(MuleToNettyUtils.calculateShouldRemoveContentLength(request));

              // Expect-continue is only set up when no connection-bound auth handshake is still
              // running, since that handshake sends the body through its own flow.
              if (request.getEntity() != null
                  && isExpect(headersToAdd)
                  && !isConnectionAffinityNegotiationPending(authEngine)) {
                connection.channel().attr(ClientExpectContinueHandler.EXPECT_100_CONTINUE_CTX)
                    .set(new ClientExpectContinueHandler.Expect100ContinueContext(request.getEntity(),
                                                                                  headersToAdd.get("Content-Length")));

              }
            })
            .doOnResolve(connection -> startResolveGuard(uri, options, result, subscription, resolveGuard, resolveTimedOut))
            .doAfterResolve((connection, address) -> cancelResolveGuard(resolveGuard))
            .doOnResolveError((connection, error) -> cancelResolveGuard(resolveGuard))
            .responseTimeout(Duration.ofMillis(options.getResponseTimeout()))
            .headers(h -> h.add(headersToAdd))
            .request(HttpMethod.valueOf(request.getMethod()))
            .uri(uri)
            .send((httpClientRequest, nettyOutbound) -> {
              // True when this is a redirected request whose method changes and the body is not
              // forced, so it goes out without a body.
              boolean redirectDropsBody = redirectHelper.isRedirecting()
                  && !options.shouldSendBodyAlways()
                  && redirectHelper.shouldChangeMethod();
              // Rechecked against this attempt's headers, so for example a redirected request
              // whose headers no longer carry an NTLM Authorization value is sent with its body.
              final boolean deferBodyOnThisRequest = shouldDeferNtlmType1Body(request,
                                                                              httpClientRequest.requestHeaders(),
                                                                              authEngine)
                  && !redirectDropsBody;
              // Setting null when not deferring clears any value left on the channel by an earlier
              // request.
              nettyOutbound.withConnection(connection -> {
                connection.channel()
                    .attr(AuthClientHandler.NTLM_TYPE_1_BODY_PUBLISHER_ATTR)
                    .set(deferBodyOnThisRequest ? deferredNtlmBodyPublisher : null);
                connection.channel()
                    .attr(AuthClientHandler.NTLM_TYPE_1_BODY_CONTENT_LENGTH_ATTR)
                    .set(deferBodyOnThisRequest ? deferredBodyContentLength : null);
                connection.channel()
                    .attr(AuthClientHandler.NTLM_TYPE_1_BODY_TRANSFER_ENCODING_ATTR)
                    .set(deferBodyOnThisRequest ? deferredBodyTransferEncoding : null);
                connection.channel()
                    .attr(AuthClientHandler.NTLM_TYPE_1_BODY_TRACKER_ATTR)
                    .set(deferBodyOnThisRequest ? redirectHelper::trackBodySend : null);
              });
              // Each HTTP/2 request is a stream of its own, whose trailers sender sends the trailers of
              // this request's entity.
              nettyOutbound.withConnection(connection -> {
                if (connection.channel() instanceof Http2StreamChannel) {
                  connection.channel().attr(TRAILERS_FUTURE).set(HttpResponseCreatorUtils.trailersAsFuture(request.getEntity()));
                  // Added first in the pipeline so it sees outbound writes before other handlers.
                  connection.channel().pipeline().addFirst("trailersSender", new TrailersSenderHandler());
                }
              });

              if (isExpect(httpClientRequest.requestHeaders())) {
                // when expect:100-continue is present, the headers go already but the body is written later
                return nettyOutbound.send(Mono.empty());
              } else if (request.getEntity() == null) {
                return nettyOutbound.send(Mono.empty());
              } else if (deferBodyOnThisRequest) {
                // The body is sent later by the NTLM handler, so the tracker is completed right away
                redirectHelper.trackBodySend().complete(null);
                return nettyOutbound.send(Mono.empty());
              } else if (redirectHelper.isRedirecting()) {
                // For redirect, we don't want to send the body if we don't
                // specify the option to always send it
                if (!options.shouldSendBodyAlways() && redirectHelper.shouldChangeMethod()) {
                  // The body is dropped because the redirect changes the method and the options do
                  // not ask to always send it.
                  return nettyOutbound.send(Mono.empty());
                } else {
                  // Waits for the earlier attempt to stop reading the entity before rewinding it,
                  // so both attempts never read the same stream at once.
                  redirectHelper.waitForPreviousBodyToComplete();
                  CursorUtils.rewindStreamContentIfPossible(request.getEntity(), clientName);
                }
              }

              // Completed on any end of the body stream, cancel included, so the next redirect
              // attempt never waits forever in waitForPreviousBodyToComplete.
              CompletableFuture<Void> bodySentFuture = redirectHelper.trackBodySend();
              final Flux<? extends ByteBuf> publisher = Flux.from(entityPublisher(request, httpClientRequest.requestHeaders()))
                  .doFinally(signalType -> bodySentFuture.complete(null));
              return nettyOutbound
                  .send(publisher, AVOID_PREEMPTIVE_FLUSHES_PREDICATE);
            })
            .responseConnection((response, connection) -> receiveContent(response, connection, result))
            .onErrorMap(ReactorNettyUtils::onErrorMap)
            .doOnError(throwable -> {
              if (throwable instanceof HttpResponseException responseException) {
                // A response was received but had an error code, treat it as a normal response
                result.complete(responseException.getResponse());
              } else {
                result.completeExceptionally(throwable);
              }
            })
            .doFinally(signal -> MDC.setContextMap(overriddenMDC.get()))
            .onErrorComplete()
            .subscribe();
    subscription.set(disposable);
    // The guard fired before the subscription was stored, so it could not dispose it; it is
    // disposed here.
    if (resolveTimedOut.get()) {
      disposable.dispose();
    }
    return result;
  }

  /**
   * Example: a response timeout of 30000 schedules a task 30 seconds out that disposes the
   * pipeline and fails the future with a TimeoutException naming the host. Nothing is scheduled
   * when the timeout is zero or negative, at least Integer.MAX_VALUE, or the executor cannot
   * schedule.
   */
  private void startResolveGuard(URI uri, HttpRequestOptions options, CompletableFuture<HttpResponse> result,
                                 AtomicReference<Disposable> subscription,
                                 AtomicReference<ScheduledFuture<?>> resolveGuard, AtomicBoolean resolveTimedOut) {
    long timeoutMillis = options.getResponseTimeout();
    if (timeoutMillis <= 0 || timeoutMillis >= Integer.MAX_VALUE
        || !(ioExecutor instanceof ScheduledExecutorService scheduledExecutor)) {
      return;
    }
    try {
      ScheduledFuture<?> guard = scheduledExecutor.schedule(() -> {
        resolveTimedOut.set(true);
        Disposable current = subscription.get();
        if (current != null) {
          current.dispose();
        }
        result.completeExceptionally(new TimeoutException(String.format("Timeout of %d ms exceeded resolving %s",
                                                                        timeoutMillis, uri.getHost())));
      }, timeoutMillis, TimeUnit.MILLISECONDS);
      // getAndSet cancels any guard left from an earlier resolve of the same request, such as one
      // for a redirect target.
      cancelResolveGuard(resolveGuard.getAndSet(guard));
    } catch (RejectedExecutionException ignored) {
      // Guard cannot be scheduled; continue without it.
    }
  }

  private static void cancelResolveGuard(AtomicReference<ScheduledFuture<?>> resolveGuard) {
    cancelResolveGuard(resolveGuard.getAndSet(null));
  }

  private static void cancelResolveGuard(ScheduledFuture<?> guard) {
    if (guard != null) {
      // false lets a timeout task that has already started finish rather than interrupting it.
      guard.cancel(false);
    }
  }

  private boolean isExpect(HttpHeaders entries) {
    return entries.contains(HttpHeaderNames.EXPECT);
  }

  /**
   * True while an engine that needs the same connection for the whole handshake has not finished
   * it.
   */
  private static boolean isConnectionAffinityNegotiationPending(AuthenticationEngine authEngine) {
    return authEngine != null && authEngine.requiresConnectionAffinity() && !authEngine.hasFinished();
  }

  /**
   * Every condition must hold: suppression on, a body present, no Expect header, an NTLM
   * Authorization value, and an unfinished NTLM engine.
   */
  private boolean shouldDeferNtlmType1Body(HttpRequest request, HttpHeaders headers, AuthenticationEngine authEngine) {
    return ntlmAvoidSendPayloadOnType1
        && request.getEntity() != null
        && !isExpect(headers)
        && containsNtlmAuthorization(headers)
        && authEngine != null
        && authEngine.getType() == HttpAuthenticationType.NTLM
        && !authEngine.hasFinished();
  }

  private static boolean containsNtlmAuthorization(HttpHeaders headers) {
    return headers.getAll(HttpHeaderNames.AUTHORIZATION).stream()
        .anyMatch(value -> value.regionMatches(true, 0, NTLM_AUTHORIZATION_PREFIX, 0,
                                               NTLM_AUTHORIZATION_PREFIX.length()));
  }

  private String contentLength(HttpEntity entity, HttpHeaders requestHeaders) {
    Integer contentLength = getContentLength(entity, requestHeaders);
    return contentLength != null ? String.valueOf(contentLength) : null;
  }

  /**
   * Requires a non-null entity. A known length of zero gives an empty body; a multipart entity is
   * encoded and its Content-Type, which includes the boundary, replaces the one in requestHeaders;
   * a reactive entity is bridged into a Flux; anything else is sent as is.
   */
  private Publisher<? extends ByteBuf> entityPublisher(HttpRequest request, HttpHeaders requestHeaders) {
    final HttpEntity entity = request.getEntity();
    Integer knownContentLength = getContentLength(entity, requestHeaders);
    if (Integer.valueOf(0).equals(knownContentLength)) {
      // a request without a body
      return Mono.empty();
    }

    if (entity.isComposed()) {
      try {
        return new ChunkedHttpEntityPublisher(HttpParser.fromMultipartEntity(request.getHeaderValue("Content-Type"),
                                                                             (MultipartHttpEntity) entity,
                                                                             ctHeaderValue -> {
                                                                               requestHeaders.remove("Content-Type");
                                                                               requestHeaders.add("Content-Type",
                                                                                                  ctHeaderValue);
                                                                             },
                                                                             Collections
                                                                                 .singletonMap("Content-Transfer-Encoding",
                                                                                               "binary")),
                                              knownContentLength);
      } catch (IOException e) {
        // Fail to capture the content of the entity
        return new ChunkedHttpEntityPublisher(entity, knownContentLength);
      }
    } else if (entity.isReactive()) {
      // the entity is reactive, so its data is propagated as it arrives
      return reactiveEntityToByteBufFlux(entity);
    } else {
      return new ChunkedHttpEntityPublisher(entity, knownContentLength);
    }
  }

  /**
   * The entity's own length wins over the header; Math.toIntExact throws ArithmeticException for
   * lengths past Integer.MAX_VALUE, for example a 3 GB entity. Null means the length is unknown.
   */
  private Integer getContentLength(HttpEntity entity, HttpHeaders requestHeaders) {
    if (entity.getBytesLength().isPresent()) {
      return Math.toIntExact(entity.getBytesLength().getAsLong());
    } else {
      Integer headerValue = requestHeaders.getInt("Content-Length");
      if (headerValue == null) {
        return null;
      }

      LOGGER.warn("Content-Length header is present ({}) but entity length was not specified", headerValue);
      return headerValue;
    }
  }

  /**
   * The streaming flag picks between handing out the response before its body arrives and waiting
   * for the whole body.
   */
  public Publisher<ByteBuf> receiveContent(HttpClientResponse response, Connection connection,
                                           CompletableFuture<HttpResponse> result) {
    LOGGER.debug("Received response with headers {} and status {}", response.responseHeaders(), response.status());
    ByteBufFlux content = connection.inbound().receive();

    if (streamingEnabled) {
      return handleResponseStreaming(response, connection, content, result);
    } else {
      return handleResponseNonStreaming(response, content, result);
    }
  }

  /**
   * With a positive high watermark, ChannelAutoReadPolicy throttles reading from the channel by
   * how much response data is buffered; otherwise reads are not throttled.
   */
  public ReadPolicy responseReadPolicy(Channel responseChannel) {
    if (responseBufferHighWatermark <= 0 || responseChannel == null) {
      return ReadPolicy.NO_OP;
    }
    return ChannelAutoReadPolicy.fromHighWatermark(responseChannel, responseBufferHighWatermark);
  }

  /**
   * The future is completed with the feedable response before any body data arrives, and each
   * chunk is then fed to it. A downstream cancel cancels the inbound subscription, and doFinally
   * stops the read policy and discards inbound data still pending on the connection.
   */
  private Publisher<ByteBuf> handleResponseStreaming(HttpClientResponse response, Connection connection,
                                                     ByteBufFlux content, CompletableFuture<HttpResponse> result) {
    try {
      AtomicReference<Subscription> subscriptionRef = new AtomicReference<>();
      Runnable onDownstreamCancelled = () -> {
        Subscription subscription = subscriptionRef.get();
        if (subscription != null) {
          subscription.cancel();
        }
      };
      ReadPolicy readPolicy = responseReadPolicy(connection.channel());
      ReactorNettyResponseWrapper feedableResponse =
          new HttpResponseCreator().createFeedable(response, onDownstreamCancelled, readPolicy);

      // Completing on ioExecutor runs the caller's dependent stages there instead of on the I/O
      // thread.
      tryCompleteAsyncWithCallerRunsFallback(result, feedableResponse);
      // retain() keeps each buffer alive past Reactor Netty's own release; the finally block in
      // doOnNext releases it after feeding.
      return content.retain()
          .doOnSubscribe(subscriptionRef::set)
          .doFinally(signalType -> {
            readPolicy.terminate();
            if (connection instanceof ChannelOperations<?, ?> operations) {
              if (!operations.isInboundDisposed()) {
                operations.discard();
              }
            }
          })
          .doOnNext(data -> {
            try {
              feedableResponse.feed(NettyUtils.toNioBuffer(data));
            } catch (Exception e) {
              result.completeExceptionally(e);
              feedableResponse.error(e);
            } finally {
              ReferenceCountUtil.release(data);
            }
          })
          .doOnComplete(() -> {
            try {
              // The response is only marked complete after its trailers are known, and
              // completeWithTrailers is used only when there are any.
              HttpResponseCreatorUtils.trailersAsFuture(response).whenComplete((multiMap, throwable) -> {
                try {
                  if (throwable != null) {
                    feedableResponse.error((Exception) throwable);
                    return;
                  }

                  if (multiMap.isEmpty()) {
                    feedableResponse.complete();
                  } else {
                    feedableResponse.completeWithTrailers(multiMap);
                  }
                } catch (Exception e) {
                  feedableResponse.error(e);
                }
              });
            } catch (Exception e) {
              feedableResponse.error(e);
            }
          })
          .doOnError(t -> {
            Exception mappedError = ReactorNettyUtils.onErrorMap(t);
            feedableResponse.error(mappedError);
          });
    } catch (Exception e) {
      result.completeExceptionally(e);
      return content;
    }
  }

  private void tryCompleteAsyncWithCallerRunsFallback(CompletableFuture<HttpResponse> result,
                                                      ReactorNettyResponseWrapper response) {
    try {
      result.completeAsync(() -> response, ioExecutor);
    } catch (RejectedExecutionException e) {
      result.complete(response);
    }
  }

  /**
   * The whole body is gathered into one buffer before the future completes; for an empty body
   * doOnSuccess fires with null and that null is passed to create.
   */
  private Publisher<ByteBuf> handleResponseNonStreaming(HttpClientResponse response, ByteBufFlux content,
                                                        CompletableFuture<HttpResponse> result) {
    return content.aggregate()
        .doOnError(t -> result.completeExceptionally(ReactorNettyUtils.onErrorMap(t)))
        .doOnSuccess(byteBuf -> result.complete(new HttpResponseCreator().create(response, byteBuf)));
  }

  private Flux<ByteBuf> reactiveEntityToByteBufFlux(HttpEntity entity) {
    // With OverflowStrategy.BUFFER, data arriving without downstream demand is buffered until the
    // connection asks for it.
    return Flux.create(sink -> {
      propagateDataFromEntityToSink(entity, sink);
    }, FluxSink.OverflowStrategy.BUFFER);
  }

  /**
   * Each chunk the entity emits is wrapped without copying; a cancel from the sink cancels the
   * entity subscription, and the entity's completion ends the sink with an error or a normal
   * completion.
   */
  private void propagateDataFromEntityToSink(HttpEntity entity, FluxSink<ByteBuf> sink) {
    EntitySubscription subscription = entity.onData(data -> {
      sink.next(Unpooled.wrappedBuffer(data));
    });
    sink.onCancel(subscription::cancel);
    entity.onComplete((__, t) -> {
      if (t != null) {
        sink.error(t);
      } else {
        sink.complete();
      }
    });
  }
}
