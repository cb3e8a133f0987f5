/*
 * Checks NettyHttpServer over HTTP/1.1 against the ServerTestSupport echo handler. It covers
 * routing, response framing, keep-alive, 100-continue, pipelining, the header-size limit, the
 * request and idle timeouts, and how stop waits for open connections. The JDK client covers
 * well-formed traffic. Raw sockets with exchange send partial, oversized or pipelined requests and
 * read exactly one response each time.
 */
package org.mule.service.http.netty.impl.server;

import static java.net.http.HttpClient.Version.HTTP_1_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.service.http.netty.impl.server.ServerTestSupport.client;
import static org.mule.service.http.netty.impl.server.ServerTestSupport.exchange;
import static org.mule.service.http.netty.impl.server.ServerTestSupport.socket;
import static org.mule.service.http.netty.impl.server.ServerTestSupport.start;
import static org.mule.service.http.netty.impl.server.ServerTestSupport.url;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;

class NettyHttpServerTest {

  /**
   * The head declares 5 body bytes but has no closing blank line, so a test either adds headers or
   * ends the head and sends the body, as in "\r\nhello".
   */
  private static final String POST = "POST /echo HTTP/1.1\r\nHost: localhost\r\nContent-Length: 5\r\n";

  @Test
  void forwardsRequestsToTheirHandlersAndWritesResponses() throws Exception {
    NettyHttpServer server = start(b -> b);
    try {
      HttpClient client = client(HTTP_1_1, false);
      // a=1&a=2 gives the value list [1, 2], and X-Test and the body "hello" are echoed back. The
      // assertion joins them into one string to check all five at once.
      HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url(server, "http", "/echo?a=1&a=2")))
          .header("X-Test", "v").POST(BodyPublishers.ofString("hello")).build(), BodyHandlers.ofString());
      assertEquals(200, response.statusCode());
      assertEquals("POST /echo [1, 2] v hello", response.headers().firstValue("x-method").get() + " "
          + response.headers().firstValue("x-path").get() + " " + response.headers().firstValue("x-query").get() + " "
          + response.headers().firstValue("x-test").get() + " " + response.body());
      // A ByteArrayHttpEntity has a known size, so the 5-byte body is sent with Content-Length 5.
      assertEquals("5", response.headers().firstValue("content-length").get());

      // chunked request body, response of unknown length
      HttpResponse<String> streamed = client.send(HttpRequest.newBuilder(URI.create(url(server, "http", "/echo?stream=1")))
          .POST(BodyPublishers.ofInputStream(() -> new ByteArrayInputStream("chunked".getBytes()))).build(),
                                                  BodyHandlers.ofString());
      assertEquals("chunked", streamed.body());
      assertEquals("chunked", streamed.headers().firstValue("transfer-encoding").get());

      // No handler is registered at /none, so the server itself answers 404.
      assertEquals(404, client.send(HttpRequest.newBuilder(URI.create(url(server, "http", "/none"))).build(),
                                    BodyHandlers.ofString()).statusCode());
    } finally {
      server.stop();
    }
  }

  @Test
  void keepsConnectionsAliveOnlyWhenPersistent() throws Exception {
    NettyHttpServer server = start(b -> b);
    try (Socket socket = socket(server)) {
      // Expect: 100-continue is answered before the body is sent
      assertTrue(exchange(socket, POST + "Expect: 100-continue\r\n\r\n").startsWith("HTTP/1.1 100 Continue"));
      // The body goes out only after the 100 Continue, and the final response echoes it.
      assertTrue(exchange(socket, "hello").endsWith("hello"));
      // A second request on the same socket shows that the connection stayed open.
      assertTrue(exchange(socket, POST + "\r\nagain").endsWith("again"));
      // pipelined: the first response comes first, though it is ready later
      String get = "GET /echo?a=%s&delay=%s HTTP/1.1\r\nHost: localhost\r\n\r\n";
      assertTrue(exchange(socket, get.formatted("slow", 500) + get.formatted("fast", 0)).contains("[slow]"));
      assertTrue(exchange(socket, "").contains("[fast]"));
    } finally {
      server.stop();
    }
    // With persistent connections off, the server must announce the close and then close the
    // socket.
    server = start(b -> b.setUsePersistentConnections(false));
    try (Socket socket = socket(server)) {
      // The response is lower-cased so that the check holds whatever the header's case.
      assertTrue(exchange(socket, POST + "\r\nhello").toLowerCase().contains("connection: close"));
      // A read of -1 means the server closed the connection after the single response.
      assertEquals(-1, socket.getInputStream().read());
    } finally {
      server.stop();
    }
  }

  @Test
  void enforcesHeaderSizeAndTimeouts() throws Exception {
    // The property is cleared right after start returns, so the 1024-byte limit only applies if
    // the server reads it while starting. The finally block keeps it from leaking into other
    // tests.
    System.setProperty(AcceptedConnectionChannelInitializer.MAXIMUM_HEADER_SECTION_SIZE_PROPERTY_KEY, "1024");
    NettyHttpServer server;
    try {
      // The whole request must arrive within 300 ms, and an idle connection is closed after 500
      // ms.
      server = start(b -> b.setFullRequestTimeout(300).setConnectionIdleTimeout(500));
    } finally {
      System.clearProperty(AcceptedConnectionChannelInitializer.MAXIMUM_HEADER_SECTION_SIZE_PROPERTY_KEY);
    }
    try (Socket tooLarge = socket(server); Socket incomplete = socket(server); Socket idle = socket(server)) {
      // One header of about 2000 bytes exceeds the 1024-byte limit and must be answered with 431.
      assertTrue(exchange(tooLarge, POST + "X-Big: " + "x".repeat(2000) + "\r\n\r\nhello").startsWith("HTTP/1.1 431"));
      // Only 2 of the 5 declared body bytes are sent, so after 300 ms the server answers 408 and
      // then closes, which the next read sees as -1.
      assertTrue(exchange(incomplete, POST + "\r\nhe").startsWith("HTTP/1.1 408"));
      assertEquals(-1, incomplete.getInputStream().read());
      // The idle socket sends nothing. The server must close it after about 500 ms, so the read
      // returns -1 well under 3 s and before the socket's 5 s read timeout.
      long start = System.nanoTime();
      assertEquals(-1, idle.getInputStream().read());
      assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(3));
    } finally {
      server.stop();
    }
  }

  @Test
  void stopWaitsForConnectionsToBeClosed() throws Exception {
    // The idle timeout is -1, and the test expects the connection to stay open until the client
    // closes it, so only that close can end stop's wait.
    NettyHttpServer server = start(b -> b.setConnectionIdleTimeout(-1));
    CompletableFuture<Void> stopped = new CompletableFuture<>();
    CompletableFuture<Throwable> sendFailure = new CompletableFuture<>();
    // The /late handler answers only once stopped completes, after stop has returned. That answer
    // meets a closed connection, and the failure callback records the error.
    server.addRequestHandler("/late", (context, callback) -> stopped.thenRun(() -> callback
        .responseReady(org.mule.runtime.http.api.domain.message.response.HttpResponse.builder().build(),
                       new ResponseStatusCallback() {

                         @Override
                         public void responseSendFailure(Throwable throwable) {
                           sendFailure.complete(throwable);
                         }

                         @Override
                         public void responseSendSuccessfully() {}
                       })));
    Socket socket = socket(server);
    // A full exchange first shows that the connection is open.
    assertTrue(exchange(socket, POST + "\r\nhello").endsWith("hello"));
    // answered only once the server has stopped
    socket.getOutputStream().write("GET /late HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
    // The client socket is closed 500 ms later on another thread, which is what must let stop
    // return.
    ServerTestSupport.EXECUTOR.submit(() -> {
      Thread.sleep(500);
      socket.close();
      return null;
    });
    long start = System.nanoTime();
    server.stop();
    long waited = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
    // At least 400 ms shows that stop waited for the close, with slack for timer jitter. Under 3 s
    // shows that it returned soon after the close.
    assertTrue(waited >= 400 && waited < 3000, waited + " ms");
    stopped.complete(null);
    // The late response must fail to send, and the callback must get a non-null cause within 5 s.
    assertNotNull(sendFailure.get(5, TimeUnit.SECONDS));
  }
}
