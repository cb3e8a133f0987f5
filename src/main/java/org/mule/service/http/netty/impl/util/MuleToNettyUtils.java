/*
 * Copies a request's headers onto netty headers and settles Content-Length: one is added from a
 * known entity length when the request declared neither a length nor a transfer encoding, and a
 * separate check says when a zero length should be left off.
 */
package org.mule.service.http.netty.impl.util;

import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_LENGTH;
import static io.netty.handler.codec.http.HttpHeaderNames.TRANSFER_ENCODING;

import io.netty.handler.codec.http.HttpHeaders;

import java.net.URI;
import java.util.OptionalLong;
import java.util.Set;

import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;

public final class MuleToNettyUtils {

  /**
   * Methods whose requests are expected to carry a body, so an empty one is still declared with Content-Length: 0.
   */
  private static final Set<String> METHODS_WITH_BODY = Set.of("POST", "PUT", "PATCH");

  private MuleToNettyUtils() {}

  /**
   * Copies every header of the request, for the given target URI. When the request sets neither Content-Length nor
   * Transfer-Encoding and its entity has a known length, Content-Length is added with that length; an entity of unknown
   * length is left to the transport, which sends it chunked.
   */
  public static void addAllRequestHeaders(HttpRequest request, HttpHeaders headers, URI uri) {
    for (String name : request.getHeaderNames()) {
      // All values of a header are added in one call, so repeated headers keep every value.
      headers.add(name, request.getHeaderValues(name));
    }
    HttpEntity entity = request.getEntity();
    // A missing entity counts as a known length of 0, so such a request gets Content-Length: 0
    // here.
    OptionalLong length = entity == null ? OptionalLong.of(0) : entity.getBytesLength();
    if (!headers.contains(CONTENT_LENGTH) && !headers.contains(TRANSFER_ENCODING) && length.isPresent()) {
      headers.set(CONTENT_LENGTH, length.getAsLong());
    }
  }

  /**
   * A request without a body whose method does not expect one, and that did not set Content-Length itself, goes out
   * without the Content-Length: 0 that would otherwise be added for it.
   */
  public static boolean calculateShouldRemoveContentLength(HttpRequest request) {
    HttpEntity entity = request.getEntity();
    // An entity of unknown length yields -1 and so counts as not empty, which keeps its
    // Content-Length handling unchanged.
    boolean emptyBody = entity == null || entity.getBytesLength().orElse(-1) == 0;
    // The method is upper-cased before the lookup, so post or Post still counts as a method that
    // carries a body.
    return emptyBody && request.getHeaderValue(CONTENT_LENGTH.toString()) == null
        && !METHODS_WITH_BODY.contains(request.getMethod().toUpperCase());
  }
}
