package org.mule.service.http.netty.impl.message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.message.response.HttpResponseBuilder;
import org.mule.service.http.netty.impl.message.content.NettyFeedableHttpEntity;
import org.mule.service.http.netty.impl.message.content.OnlyTrailersFeedable;
import org.mule.service.http.netty.impl.message.content.StreamAndFutureFeedable;
import org.mule.service.http.netty.impl.streaming.BlockingBidirectionalStream;
import org.mule.service.http.netty.impl.streaming.CancelableOutputStream;
import org.mule.service.http.netty.impl.streaming.ReadPolicy;
import org.mule.service.http.netty.impl.util.HttpResponseCreatorUtils;

import reactor.netty.http.client.HttpClientResponse;

/**
 * Creates an http response from http response content whose source can either provided as Netty's {@link ByteBuf} or
 * a instance of {@link InputStream}.
 *
 */
public class HttpResponseCreator {

  private static final String HEADER_CONTENT_TYPE = "Content-Type".toLowerCase();
  private static final String HEADER_CONTENT_LENGTH = "Content-Length".toLowerCase();
  public static final byte[] EMPTY_BYTES = new byte[0];

  /**
   * Creates an http response from an HttpResponse and a Content stream provided
   *
   * @param response             an instance of {@link HttpResponse} with the response headers
   * @param responseInputStream  an instance of {@link InputStream} to read the http response content
   * @return an instance of {@link HttpResponse} mule abstraction
   */
  public HttpResponse create(io.netty.handler.codec.http.HttpResponse response, InputStream responseInputStream) {
    HttpResponseBuilder responseBuilder = HttpResponseCreatorUtils.buildResponseHeaders(response);
    String contentType = HttpResponseCreatorUtils.extractHeader(response, HEADER_CONTENT_TYPE);
    String contentLengthAsString = HttpResponseCreatorUtils.extractHeader(response, HEADER_CONTENT_LENGTH);
    long contentLength = HttpResponseCreatorUtils.parseContentLength(contentLengthAsString);
    HttpEntity entity = HttpResponseCreatorUtils.createEntity(responseInputStream, contentType, contentLength,
                                                              response.status().code(),
                                                              CompletableFuture.completedFuture(MultiMap.emptyMultiMap()));
    responseBuilder.entity(entity);
    return responseBuilder.build();
  }

  /**
   * Creates an http response from an HttpClientResponse and a Content stream provided
   *
   * @param response      an instance of {@link HttpClientResponse} with the response headers
   * @param content       a {@link ByteBuf} containing the whole content of the response
   * @return an instance of {@link HttpResponse} mule abstraction
   */
  public HttpResponse create(HttpClientResponse response, ByteBuf content) {
    // Null content gives an empty body and a null stream, and the length passed on below is then
    // 0.
    final byte[] body = content == null ? EMPTY_BYTES : ByteBufUtil.getBytes(content);
    final InputStream responseInputStream = content == null ? null : new ByteArrayInputStream(body);
    int statusCode = response.status().code();

    String contentType = HttpResponseCreatorUtils.extractHeader(response, HEADER_CONTENT_TYPE);

    CompletableFuture<MultiMap<String, String>> trailers = HttpResponseCreatorUtils.trailersAsFuture(response);
    // The length is the real number of bytes read from the buffer, not the Content-Length header.
    HttpEntity entity = HttpResponseCreatorUtils.createEntity(responseInputStream, contentType, body.length, statusCode, trailers);
    // The body is already complete, so the feedable only has to deliver the trailers.
    return new ReactorNettyResponseWrapper(response, entity, new OnlyTrailersFeedable(trailers));
  }

  /**
   * Creates an http response from an HttpClientResponse whose content is fed later
   *
   * @param response           an instance of {@link HttpClientResponse} with the response headers
   * @return an instance of {@link HttpResponse} mule abstraction
   */
  public ReactorNettyResponseWrapper createFeedable(HttpClientResponse response, Runnable onDownstreamCanceled) {
    // NO_OP means nothing is reported for back-pressure.
    return createFeedable(response, onDownstreamCanceled, ReadPolicy.NO_OP);
  }

  public ReactorNettyResponseWrapper createFeedable(HttpClientResponse response, Runnable onDownstreamCanceled, ReadPolicy readPolicy) {
    int statusCode = response.status().code();

    String contentType = HttpResponseCreatorUtils.extractHeader(response, HEADER_CONTENT_TYPE);
    String contentLength = HttpResponseCreatorUtils.extractHeader(response, HEADER_CONTENT_LENGTH);
    final long contentLengthAsLong = HttpResponseCreatorUtils.parseContentLength(contentLength);

    // Multipart/mixed is checked first. It always streams through a bidirectional stream, whatever
    // the content length or status. The onDownstreamCanceled callback and the read policy are not
    // used on this path.
    if (HttpResponseCreatorUtils.isMultipartMixed(contentType)) {
      CompletableFuture<MultiMap<String, String>> futureTrailers = HttpResponseCreatorUtils.trailersAsFuture(response);
      BlockingBidirectionalStream bidirectionalStream = new BlockingBidirectionalStream();
      CancelableOutputStream dataSink = bidirectionalStream.getOutputStream();
      HttpEntity entity =
          HttpResponseCreatorUtils.createMultipartEntity(bidirectionalStream.getInputStream(), contentLengthAsLong, contentType,
                                                         futureTrailers);
      // Data fed through the wrapper is written to dataSink and read from the entity's input
      // stream. The same future carries the trailers.
      return new ReactorNettyResponseWrapper(response, entity, new StreamAndFutureFeedable(dataSink, futureTrailers));
    }

    // A declared length of exactly 0, or a status that isEmptyResponseStatus treats as bodiless,
    // skips the feedable entity.
    if (contentLengthAsLong != 0 && !HttpResponseCreatorUtils.isEmptyResponseStatus(statusCode)) {
      NettyFeedableHttpEntity entity = new NettyFeedableHttpEntity(contentLengthAsLong, onDownstreamCanceled, readPolicy);
      // The entity is also passed as the feedable, so data fed through the wrapper reaches the
      // entity's reader directly.
      return new ReactorNettyResponseWrapper(response, entity, entity);
    } else {
      // No content, just trailers.
      CompletableFuture<MultiMap<String, String>> futureTrailers = HttpResponseCreatorUtils.trailersAsFuture(response);
      EmptyHttpEntity entity = new EmptyHttpEntity(futureTrailers);
      return new ReactorNettyResponseWrapper(response, entity, new OnlyTrailersFeedable(futureTrailers));
    }
  }
}
