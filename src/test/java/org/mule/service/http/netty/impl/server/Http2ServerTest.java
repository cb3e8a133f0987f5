/*
 * Checks the HTTP/2 paths of NettyHttpServer against the echo server that ServerTestSupport
 * starts. The paths are the cleartext upgrade (h2c), h2c with prior knowledge where streams share
 * one connection and time out one by one, and ALPN over TLS. Each test builds its server by
 * passing a lambda that edits the configuration builder. Each test then stops the server in a
 * finally block, so a failed assertion leaves no port bound for the next test.
 */
package org.mule.service.http.netty.impl.server;

import static java.net.http.HttpClient.Version.HTTP_1_1;
import static java.net.http.HttpClient.Version.HTTP_2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.service.http.netty.impl.server.ServerTestSupport.NO_STATUS;
import static org.mule.service.http.netty.impl.server.ServerTestSupport.client;
import static org.mule.service.http.netty.impl.server.ServerTestSupport.exchange;
import static org.mule.service.http.netty.impl.server.ServerTestSupport.socket;
import static org.mule.service.http.netty.impl.server.ServerTestSupport.start;
import static org.mule.service.http.netty.impl.server.ServerTestSupport.url;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;
import org.mule.runtime.http.api.Http1ProtocolConfig;
import org.mule.runtime.http.api.Http2ProtocolConfig;
import org.mule.service.http.netty.impl.TestTlsContextFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.http.HttpProtocol;

class Http2ServerTest {

  /**
   * The request head has no closing blank line, so callers can append more headers and must end it
   * with a final "\r\n".
   */
  private static final String GET = "GET /echo HTTP/1.1\r\nHost: localhost\r\n";

  /**
   * With version HTTP_2 on an http URL, the JDK client asks for an h2c upgrade on the request and
   * keeps HTTP/1.1 if the server does not switch. response.version() shows which of the two was
   * used.
   */
  private static HttpResponse<String> get(HttpClient client, String url) throws Exception {
    return client.send(HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.ofString());
  }

  @Test
  void upgradesToH2cOnlyWithBothProtocolsOn() throws Exception {
    // The first server has HTTP/2 enabled and every other setting from start. The second server,
    // started further down, keeps the builder as it is, and the same client request must stay on
    // HTTP/1.1 there.
    NettyHttpServer server = start(b -> b.setHttp2Config(new Http2ProtocolConfig(true)));
    try (Socket socket = socket(server)) {
      // The echo handler writes the list of "a" values with List.toString, so a=h2c comes back as
      // "[h2c]".
      HttpResponse<String> response = get(client(HTTP_2, false), url(server, "http", "/echo?a=h2c"));
      assertEquals(HTTP_2, response.version());
      assertEquals("[h2c]", response.headers().firstValue("x-query").get());
      // The same upgrade headers serve both the refused and the accepted attempt. The settings
      // value is sent as it stands.
      String upgrade = "Upgrade: h2c\r\nHTTP2-Settings: AAMAAABkAARAAAAAAAIAAAAA\r\n";
      // Here Connection names only Upgrade and leaves out HTTP2-Settings. The server must refuse
      // with a 400 carrying that message, rather than switching protocols.
      String refused = exchange(socket, GET + "Connection: Upgrade\r\n" + upgrade + "\r\n");
      assertTrue(refused.startsWith("HTTP/1.1 400") && refused.contains("Connection header doesn't contain required values"));
      // h2c upgrade: a stream longer than the idle timeout is answered, then the idle connection closes
      try (Socket upgraded = socket(server)) {
        // Both tokens are present, so the upgrade goes ahead. delay=1500 makes the handler sleep
        // longer than the 1000 ms idle timeout that start sets. The 4-byte body "late" is sent
        // with the head.
        upgraded.getOutputStream().write(("POST /echo?delay=1500 HTTP/1.1\r\nHost: localhost\r\nContent-Length: 4\r\n"
            + "Connection: Upgrade, HTTP2-Settings\r\n" + upgrade + "\r\nlate").getBytes());
        // readAllBytes returns only once the server closes the socket, and the socket's 5 s read
        // timeout bounds the wait. The test therefore shows both that the slow stream was answered
        // and that the idle connection was then closed.
        assertTrue(new String(upgraded.getInputStream().readAllBytes()).contains("late"));
      }
    } finally {
      server.stop();
    }
    server = start(b -> b);
    try {
      // The JDK client asks for h2c as before, but this server has the builder's defaults, so the
      // answer must stay on HTTP/1.1.
      assertEquals(HTTP_1_1, get(client(HTTP_2, false), url(server, "http", "/echo")).version());
    } finally {
      server.stop();
    }
  }

  @Test
  void servesStreamsConcurrentlyAndTimesOutOnlyTheSlowOne() throws Exception {
    // HTTP/1 is off and HTTP/2 is on, so only prior-knowledge h2c can talk to this server. Each
    // request must carry its whole body within 500 ms.
    NettyHttpServer server = start(b -> b.setHttp1Config(new Http1ProtocolConfig(false))
        .setHttp2Config(new Http2ProtocolConfig(true)).setFullRequestTimeout(500));
    // The count of 2 makes each /together handler wait until the other request has also reached a
    // handler. That only happens if the server serves both streams at once.
    CountDownLatch bothArrived = new CountDownLatch(2);
    server.addRequestHandler("/together", (context, callback) -> {
      bothArrived.countDown();
      try {
        bothArrived.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // The status is 200 when both requests arrived. It is 500 when the 5 s wait ran out with one
      // of them missing.
      callback.responseReady(org.mule.runtime.http.api.domain.message.response.HttpResponse.builder()
          .statusCode(bothArrived.getCount() == 0 ? 200 : 500).build(), NO_STATUS);
    });
    // h2c with prior knowledge: every request is a stream of one connection
    reactor.netty.http.client.HttpClient client = reactor.netty.http.client.HttpClient.create()
        .protocol(HttpProtocol.H2C).baseUrl(url(server, "http", ""));
    try {
      // The body sends "part" and then never completes, so the 500 ms full-request timeout must
      // answer this stream with 408.
      Mono<Integer> slow = client.post().uri("/echo")
          .send(Flux.concat(Mono.just(Unpooled.wrappedBuffer("part".getBytes())), Flux.never()))
          .response().map(response -> response.status().code());
      Mono<Integer> together = client.get().uri("/together").response().map(response -> response.status().code());
      // Each subscription to together sends its own request. Sorting in reverse order makes the
      // expected list [408, 200, 200] independent of which response comes first. The two 200s also
      // show that the stalled stream did not hold up the others.
      assertEquals(List.of(408, 200, 200), Flux.merge(slow.delayElement(Duration.ofMillis(100)), together, together)
          .collectSortedList(Comparator.reverseOrder()).block(Duration.ofSeconds(5)));
      // A fresh request after the timeout still gets 200, so only the slow stream was ended.
      assertEquals(200, client.get().uri("/echo").response().block(Duration.ofSeconds(5)).status().code());
    } finally {
      server.stop();
    }
  }

  @Test
  void negotiatesTheProtocolWithAlpn() throws Exception {
    // TestTlsContextFactory(false) gives engines that do not require client certificates, as
    // SslContextHelperTest asserts. The plain JDK client can therefore connect.
    NettyHttpServer server = start(b -> b.setHttp2Config(new Http2ProtocolConfig(true))
        .setTlsContextFactory(new TestTlsContextFactory(false)));
    try {
      // Over https, the JDK client offers h2 through ALPN, and the server must pick it.
      assertEquals(HTTP_2, get(client(HTTP_2, true), url(server, "https", "/echo")).version());
      // The first pass offers only http/1.1. The second offers nothing, because an empty array
      // makes SSLParameters send no ALPN extension. Both must fall back to an HTTP/1.1 answer.
      for (String[] offered : new String[][] {{"http/1.1"}, {}}) {
        try (SSLSocket socket = (SSLSocket) new TestTlsContextFactory(false).createSslContext().getSocketFactory()
            .createSocket("127.0.0.1", server.getServerAddress().getPort())) {
          SSLParameters parameters = socket.getSSLParameters();
          parameters.setApplicationProtocols(offered);
          socket.setSSLParameters(parameters);
          // The timeout makes a handshake or response that never comes fail the test instead of
          // hanging it.
          socket.setSoTimeout(5000);
          // The handshake runs on the first write inside exchange, with the protocols set just
          // above.
          assertTrue(exchange(socket, GET + "\r\n").startsWith("HTTP/1.1 200"));
        }
      }
    } finally {
      server.stop();
    }
  }
}
