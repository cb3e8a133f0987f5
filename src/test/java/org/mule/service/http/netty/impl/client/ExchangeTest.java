/*
 * Runs the client against raw socket peers and stub providers to check what a normal server cannot
 * show. It covers when a body goes out under Expect: 100-continue, how response and connect
 * timeouts surface, how WebSocket opening is delegated, and how a configuration with no protocol
 * fails.
 */
package org.mule.service.http.netty.impl.client;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import io.netty.handler.ssl.SslContext;
import org.junit.jupiter.api.Test;
import org.mule.runtime.http.api.Http1ProtocolConfig;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.tcp.TcpClientSocketProperties;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.service.http.netty.impl.TestTlsContextFactory;

/**
 * Expect: 100-continue, the response and connection timeouts, WebSockets and the protocol choice.
 */
class ExchangeTest extends ClientJobs {

  @Test
  void bodyWaitsForContinueAndIsNotSentAfterAFinalStatus() throws Exception {
    List<String> seen = new CopyOnWriteArrayList<>();
    // For each request, the peer logs its index on this connection, the Expect header, and how
    // many bytes were already waiting after 200 ms. A non-zero count would mean the body was sent
    // before the peer answered.
    ServerSocket peer = closing(Peers.listen(socket -> {
      InputStream in = socket.getInputStream();
      int request = 0;
      // The connection stays open after the 200: the next requests come on it.
      for (String head; (head = Peers.readHead(in)) != null;) {
        // The pause gives an early body time to arrive before in.available() is read.
        Thread.sleep(200);
        seen.add(request++ + " " + Peers.header(head, "Expect") + " early=" + in.available());
        if (head.startsWith("POST /continue")) {
          socket.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO_8859_1));
          // The body is read only after 100 Continue and is echoed back, so the client's result
          // shows it was delivered.
          Peers.respond(socket, "200 OK", Peers.readBody(in, head));
        } else {
          Peers.respond(socket, "417 Expectation Failed", "");
          // A second pause and count after the 417: any bytes here would be a body sent despite
          // the final status.
          Thread.sleep(200);
          seen.add("late=" + in.available());
        }
      }
    }));
    // One persistent connection with a long idle timeout, so all three requests share the socket
    // and the logged indices 0, 1 and 2 prove it.
    NettyHttpClient client = client(b -> b.withUsingPersistentConnections(true).withConnectionIdleTimeout(30000)
        .withMaxConnections(1));
    for (String path : new String[] {"/continue", "/continue", "/refuse"}) {
      var response = client.sendAsync(HttpRequest.builder().method("POST").uri("http://127.0.0.1:" + peer.getLocalPort() + path)
          .addHeader("Expect", "100-continue").entity(new ByteArrayHttpEntity("payload".getBytes(ISO_8859_1))).build(),
                                 OPTIONS).get(10, SECONDS);
      // /refuse answers 417 with an empty body, and the client must hand back that final response
      // instead of failing.
      assertEquals(path.equals("/continue") ? "payload" : "", body(response));
    }
    // Lets the peer take its late count before the log is compared.
    Thread.sleep(300);
    assertEquals(List.of("0 100-continue early=0", "1 100-continue early=0", "2 100-continue early=0", "late=0"), seen);
  }

  @Test
  void peerThatNeverAnswersTimesOut() throws Exception {
    // The peer reads until the client closes and never writes, so only the 300 ms response timeout
    // can end the request.
    ServerSocket peer = closing(Peers.listen(socket -> socket.getInputStream().readAllBytes()));
    NettyHttpClient client = client(b -> b);
    // send is used rather than sendAsync, so the TimeoutException is thrown as is and not inside
    // an ExecutionException.
    assertThrows(TimeoutException.class, () -> client.send(HttpRequest.builder()
        .uri("http://127.0.0.1:" + peer.getLocalPort()).build(), HttpRequestOptions.builder().responseTimeout(300).build()));
  }

  @Test
  void peerThatNeverAcceptsFailsAfterTheHostsConnectionTimeout() throws Exception {
    // A backlog of one and no accept call: connections queue until the system stops taking more.
    ServerSocket full = closing(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()));
    try {
      while (true) {
        // Fills the backlog; the first connect that times out after 200 ms shows that further
        // connections will hang.
        closing(new Socket()).connect(full.getLocalSocketAddress(), 200);
      }
    } catch (SocketTimeoutException e) {
      // the backlog is full: the next connection is never accepted
    }
    HttpClient client = serviceClient(f -> false, HttpClientConfiguration.builder().setName("timeout")
        .setClientSocketProperties(TcpClientSocketProperties.builder().connectionTimeout(500).build()).build());
    long start = System.nanoTime();
    assertThrows(IOException.class, () -> client.send(HttpRequest.builder().uri("http://127.0.0.1:" + full.getLocalPort())
        .build(), OPTIONS));
    // Two seconds is well above the 500 ms connection timeout, so the failure must come from that
    // setting.
    assertTrue(System.nanoTime() - start < SECONDS.toNanos(2));
  }

  @Test
  void webSocketsGoToTheProviderOrFail() throws Exception {
    HttpRequest request = HttpRequest.builder().uri("http://127.0.0.1/ws").build();
    WebSocketCallback callback = new WebSocketCallback() {};
    // Without a provider, the future fails and its cause carries the message.
    ExecutionException error = assertThrows(ExecutionException.class,
                                            () -> client(b -> b).openWebSocket(request, "id", callback).get(5, SECONDS));
    assertTrue(error.getCause().getMessage().contains("WebSockets are not supported"));
    List<Object> handed = new CopyOnWriteArrayList<>();
    NettyHttpClient client = client(b -> b.withWebSocketsProvider(new WebSocketsProvider() {

      @Override
      public CompletableFuture<WebSocket> openWebSocket(HttpRequest r, HttpRequestOptions o, String id, WebSocketCallback c,
                                                       SslContext ssl) {
        // String.valueOf turns a null SslContext into "null", which is what a plain http URI hands
        // the provider.
        handed.addAll(List.of(r, id, c, String.valueOf(ssl)));
        return new CompletableFuture<>();
      }
    }));
    // The provider's future is never completed, so it is not awaited; only what the provider
    // received is checked.
    client.openWebSocket(request, OPTIONS, "id", callback);
    assertEquals(List.of(request, "id", callback, "null"), handed);
  }

  @Test
  void bothProtocolsDisabledFailsAtStart() {
    // TLS is set, but HTTP/1 is off and nothing turns HTTP/2 on, so serviceClient must throw.
    HttpClientConfiguration configuration = HttpClientConfiguration.builder().setName("none")
        .setTlsContextFactory(new TestTlsContextFactory(false)).setHttp1Config(new Http1ProtocolConfig(false)).build();
    assertEquals("Both HTTP/1 and HTTP/2 are disabled",
                 assertThrows(IllegalArgumentException.class, () -> serviceClient(f -> false, configuration)).getMessage());
  }
}
