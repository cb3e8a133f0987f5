/*
 * Holds the state of one request's redirect chain: redirect responses are recorded into it, and
 * the next hop reads back whether to switch the method and which credentials to carry. Body
 * resends are ordered through a single tracked future. The fields are volatile, so a write made
 * while handling a response is seen by the thread that builds the next request. The state only
 * moves forward: the original host is set once and the flags are never cleared.
 */
package org.mule.service.http.netty.impl.util;

import static io.netty.handler.codec.http.HttpHeaderNames.AUTHORIZATION;
import static io.netty.handler.codec.http.HttpHeaderNames.COOKIE;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import reactor.netty.http.client.HttpClientRequest;
import reactor.netty.http.client.HttpClientResponse;

/**
 * Keeps the redirect state of one request across its hops: whether a redirect is being followed, whether the method
 * changes to GET, the host the request was first sent to, and the sending of the latest body.
 */
public class RedirectHelper {

  /**
   * 304 and the other 3xx codes are absent, so isRedirectStatusCode answers false for them.
   */
  private static final Set<Integer> REDIRECT_STATUS_CODES = Set.of(301, 302, 303, 307, 308);
  /**
   * Statuses that turn a POST into a GET without body.
   */
  private static final Set<Integer> METHOD_CHANGE_STATUS_CODES = Set.of(302, 303);

  private final HttpHeaders headers;
  private final boolean filterSensitiveHeaders;
  private volatile boolean redirecting;
  private volatile boolean changeMethod;
  private volatile String originalHost;
  private volatile CompletableFuture<Void> lastBodySend;

  /**
   * @param headers                the headers of the original request.
   * @param filterSensitiveHeaders whether Authorization and Cookie are kept from hops to another host.
   */
  public RedirectHelper(HttpHeaders headers, boolean filterSensitiveHeaders) {
    this.headers = headers;
    this.filterSensitiveHeaders = filterSensitiveHeaders;
  }

  public boolean isRedirectStatusCode(int statusCode) {
    return REDIRECT_STATUS_CODES.contains(statusCode);
  }

  /**
   * Records a redirect response about to be followed. Once a POST is turned into a GET it stays one for later hops.
   */
  public void handleRedirectResponse(HttpClientResponse response) {
    // The first redirect's URL is the target of the original request, so only the first call
    // records it. Later hops are compared against that host, not against the previous hop.
    if (originalHost == null) {
      originalHost = URI.create(response.resourceUrl()).getHost();
    }
    redirecting = true;
    // 301, 307 and 308 keep a POST as POST, and a PUT answered with 303 is not changed either,
    // because only POST is checked.
    if (HttpMethod.POST.equals(response.method()) && METHOD_CHANGE_STATUS_CODES.contains(response.status().code())) {
      changeMethod = true;
    }
  }

  /**
   * Applied to each redirected request: with filtering on, Authorization and Cookie are removed when the hop goes to
   * another host than the original request (hosts compare as written, so 127.0.0.1 and localhost differ); with filtering
   * off they are always sent as the original request had them.
   */
  public void addRedirectionHeadersToRedirectedRequest(HttpClientRequest request) {
    // A null originalHost means no redirect was recorded, so nothing is removed. Example: sent
    // first to host A and redirected to host B, both headers are dropped; redirected to A written
    // in capitals, they stay.
    if (filterSensitiveHeaders && originalHost != null
        && !originalHost.equalsIgnoreCase(URI.create(request.resourceUrl()).getHost())) {
      request.requestHeaders().remove(AUTHORIZATION);
      request.requestHeaders().remove(COOKIE);
    } else if (!filterSensitiveHeaders) {
      // The transport itself drops them on a hop to another host: without filtering they are put back.
      restore(request, AUTHORIZATION);
      restore(request, COOKIE);
    }
  }

  private void restore(HttpClientRequest request, CharSequence name) {
    // Values already on the redirected request win; otherwise every value the original had is
    // copied, not only the first.
    if (headers.contains(name) && !request.requestHeaders().contains(name)) {
      request.requestHeaders().set(name, headers.getAll(name));
    }
  }

  public boolean shouldChangeMethod() {
    return changeMethod;
  }

  public boolean isRedirecting() {
    return redirecting;
  }

  /**
   * @return a future to complete once the body now being sent has been written, ended or cancelled.
   */
  public CompletableFuture<Void> trackBodySend() {
    CompletableFuture<Void> bodySend = new CompletableFuture<>();
    // Only the newest future is kept, so a later wait covers the latest send alone.
    lastBodySend = bodySend;
    return bodySend;
  }

  /**
   * Blocks until the body tracked last is no longer being sent, so its content can be rewound and sent again.
   */
  public void waitForPreviousBodyToComplete() {
    CompletableFuture<Void> previous = lastBodySend;
    if (previous != null) {
      // Blocks for ever unless the future from trackBodySend is completed; a future completed
      // exceptionally makes join throw a CompletionException here.
      previous.join();
    }
  }
}
