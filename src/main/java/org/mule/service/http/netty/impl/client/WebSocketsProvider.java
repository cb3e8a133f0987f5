/*
 * Extension point through which a client opens WebSockets. The defaults never throw; they return
 * an already failed future, so callers must inspect the future rather than catch.
 */
package org.mule.service.http.netty.impl.client;

import static java.util.concurrent.CompletableFuture.failedFuture;

import io.netty.handler.ssl.SslContext;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.ws.WebSocket;

/**
 * Opens the WebSockets of a client, with the client's TLS context (null without TLS). By default WebSockets are not
 * supported and every future fails.
 */
public interface WebSocketsProvider {

  /**
   * An implementation must override both variants: overriding one leaves the other failing.
   */
  default CompletableFuture<WebSocket> openWebSocket(HttpRequest request, String socketId, WebSocketCallback callback,
                                                     SslContext sslContext) {
    return failedFuture(new UnsupportedOperationException("WebSockets are not supported"));
  }

  /**
   * This is the same failing default, for the variant that takes request options.
   */
  default CompletableFuture<WebSocket> openWebSocket(HttpRequest request, HttpRequestOptions requestOptions, String socketId,
                                                     WebSocketCallback callback, SslContext sslContext) {
    return failedFuture(new UnsupportedOperationException("WebSockets are not supported"));
  }
}
