/*
 * Builds a response builder from a status and headers taken from either a plain netty response or
 * a reactor-netty client response, and picks the entity for the content: empty, lazily parsed
 * multipart, or streamed. Trailers travel as a CompletableFuture that the entity completes with;
 * they come from a client response's trailer headers or from another entity's completion.
 */
package org.mule.service.http.netty.impl.util;

import static org.mule.service.http.netty.impl.message.content.NettyFeedableHttpEntity.UNKNOWN_CONTENT_LENGTH;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.entity.InputStreamHttpEntity;
import org.mule.runtime.http.api.domain.entity.multipart.HttpPart;
import org.mule.runtime.http.api.domain.entity.multipart.MultipartHttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.message.response.HttpResponseBuilder;
import org.mule.service.http.netty.impl.server.util.HttpParser;

import reactor.netty.http.client.HttpClientResponse;

/**
 * Turns what netty received (status, headers, content, trailers) into the parts of an {@link HttpResponse}.
 */
public final class HttpResponseCreatorUtils {

  private HttpResponseCreatorUtils() {}

  public static HttpResponseBuilder buildResponseHeaders(io.netty.handler.codec.http.HttpResponse response) {
    return buildResponseHeaders(response.status(), response.headers());
  }

  public static HttpResponseBuilder buildResponseHeaders(HttpClientResponse response) {
    return buildResponseHeaders(response.status(), response.responseHeaders());
  }

  private static HttpResponseBuilder buildResponseHeaders(HttpResponseStatus status, HttpHeaders headers) {
    // Headers are copied entry by entry, so a header sent several times keeps every value.
    HttpResponseBuilder builder = HttpResponse.builder().statusCode(status.code()).reasonPhrase(status.reasonPhrase());
    for (Map.Entry<String, String> header : headers) {
      builder.addHeader(header.getKey(), header.getValue());
    }
    return builder;
  }

  public static String extractHeader(io.netty.handler.codec.http.HttpResponse response, String headerName) {
    return response.headers().get(headerName);
  }

  public static String extractHeader(HttpClientResponse response, String headerName) {
    return response.responseHeaders().get(headerName);
  }

  /**
   * @return the length, or {@link org.mule.service.http.netty.impl.message.content.NettyFeedableHttpEntity#UNKNOWN_CONTENT_LENGTH}
   *         when the header is missing or not a number.
   */
  public static long parseContentLength(String contentLength) {
    if (contentLength == null) {
      return UNKNOWN_CONTENT_LENGTH;
    }
    try {
      // Surrounding whitespace is allowed, so " 42 " gives 42; other text that is not a number
      // gives the unknown marker.
      return Long.parseLong(contentLength.trim());
    } catch (NumberFormatException e) {
      return UNKNOWN_CONTENT_LENGTH;
    }
  }

  /**
   * A null stream, a length of 0 or a status without body give an empty entity; multipart/mixed content gives a multipart
   * entity; anything else an entity that reads the stream.
   */
  public static HttpEntity createEntity(InputStream stream, String contentType, long contentLength, int statusCode,
                                        CompletableFuture<MultiMap<String, String>> trailers) {
    // Checked first, so a 204 or 304 is empty even with a stream and a length, and a length of 0
    // wins over a multipart content type.
    if (stream == null || contentLength == 0 || isEmptyResponseStatus(statusCode)) {
      return new EmptyHttpEntity(trailers);
    }
    if (isMultipartMixed(contentType)) {
      return createMultipartEntity(stream, contentLength, contentType, trailers);
    }
    // The unknown-length marker becomes a null length, so the entity claims no size.
    return new InputStreamHttpEntity(stream, contentLength == UNKNOWN_CONTENT_LENGTH ? null : contentLength, trailers);
  }

  /**
   * The parts are parsed from the stream when first asked for, so the entity can be handed out before its content arrives.
   */
  public static HttpEntity createMultipartEntity(InputStream stream, long contentLength, String contentType,
                                                 CompletableFuture<MultiMap<String, String>> trailers) {
    // The entity gets no parts up front; getParts parses them once and keeps them, and is
    // synchronized so two callers can't both read the stream.
    return new MultipartHttpEntity(null) {

      private Collection<HttpPart> parts;

      @Override
      public synchronized Collection<HttpPart> getParts() throws IOException {
        if (parts == null) {
          parts = HttpParser.parseMultipartContent(stream, contentType);
        }
        return parts;
      }

      @Override
      public void onComplete(java.util.function.BiConsumer<? super MultiMap<String, String>, ? super Throwable> callback) {
        // Completion callbacks run when the trailers future completes, with its value or its
        // failure.
        trailers.whenComplete(callback);
      }
    };
  }

  public static boolean isMultipartMixed(String contentType) {
    // Only multipart/mixed counts, matched case-insensitively at the start; other multipart types
    // are streamed as plain content.
    return contentType != null && contentType.toLowerCase().startsWith("multipart/mixed");
  }

  /**
   * Informational responses, 204 and 304 have no body.
   */
  public static boolean isEmptyResponseStatus(int statusCode) {
    // Every code below 200 counts, which covers the 1xx range and anything lower.
    return statusCode < 200 || statusCode == 204 || statusCode == 304;
  }

  public static CompletableFuture<MultiMap<String, String>> trailersAsFuture(HttpClientResponse response) {
    // A response without trailers completes with an empty map rather than with null.
    return response.trailerHeaders().map(HttpResponseCreatorUtils::toMultiMap)
        .defaultIfEmpty(MultiMap.emptyMultiMap())
        .toFuture();
  }

  /**
   * @return the trailers the entity ends with; for no entity, none.
   */
  public static CompletableFuture<MultiMap<String, String>> trailersAsFuture(HttpEntity entity) {
    CompletableFuture<MultiMap<String, String>> trailers = new CompletableFuture<>();
    if (entity == null) {
      trailers.complete(MultiMap.emptyMultiMap());
    } else {
      // The future mirrors the entity's completion: either its trailers or its error.
      entity.onComplete((multiMap, error) -> {
        if (error != null) {
          trailers.completeExceptionally(error);
        } else {
          trailers.complete(multiMap);
        }
      });
    }
    return trailers;
  }

  /**
   * @param headers HTTP/1 or HTTP/2 headers.
   */
  public static MultiMap<String, String> toMultiMap(
      Iterable<? extends Map.Entry<? extends CharSequence, ? extends CharSequence>> headers) {
    MultiMap<String, String> multiMap = new MultiMap<>();
    // Keys and values are turned into strings so that HTTP/2 headers, which hold CharSequences,
    // fit the same map.
    headers.forEach(header -> multiMap.put(header.getKey().toString(), header.getValue().toString()));
    return multiMap;
  }
}
