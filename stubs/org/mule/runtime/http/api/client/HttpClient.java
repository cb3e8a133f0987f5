// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.client;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.sse.client.SseSource;
import org.mule.runtime.http.api.sse.client.SseSourceConfig;
import org.mule.runtime.http.api.ws.WebSocket;

/**
 * Sends requests and gives back their responses.
 */
public interface HttpClient {

  HttpResponse send(HttpRequest request, HttpRequestOptions options) throws IOException, TimeoutException;

  CompletableFuture<HttpResponse> sendAsync(HttpRequest request, HttpRequestOptions options);

  SseSource sseSource(SseSourceConfig config);

  CompletableFuture<WebSocket> openWebSocket(HttpRequest request, String socketId, WebSocketCallback callback);

  CompletableFuture<WebSocket> openWebSocket(HttpRequest request, HttpRequestOptions requestOptions, String socketId,
                                             WebSocketCallback callback);

  String getName();
}
