/*
 * Appends a request's query parameters to its URI, keeping any existing query and fragment; names
 * and values are form-encoded as UTF-8.
 */
package org.mule.service.http.netty.impl.util;

import static java.net.URLEncoder.encode;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URI;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;

public final class HttpUtils {

  private HttpUtils() {}

  /**
   * @return the request's URI with its query parameters, form-encoded, added to the query the URI already has. A
   *         parameter with a null value is written as its name alone.
   */
  public static URI uriWithQueryParams(HttpRequest request) {
    URI uri = request.getUri();
    MultiMap<String, String> queryParams = request.getQueryParams();
    if (queryParams == null || queryParams.isEmpty()) {
      return uri;
    }
    String uriString = uri.toString();
    String fragment = uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment();
    // The fragment is cut off first and added back last, so the new parameters land in the query
    // and not after the #.
    StringBuilder result = new StringBuilder(uriString.substring(0, uriString.length() - fragment.length()));
    // The first parameter opens the query with ? unless the URI already has one; e.g. /a?x=1#f
    // with y=2 gives /a?x=1&y=2#f.
    char separator = uri.getRawQuery() == null ? '?' : '&';
    for (String name : queryParams.keySet()) {
      for (String value : queryParams.getAll(name)) {
        result.append(separator).append(encode(name, UTF_8));
        if (value != null) {
          result.append('=').append(encode(value, UTF_8));
        }
        separator = '&';
      }
    }
    return URI.create(result.append(fragment).toString());
  }
}
