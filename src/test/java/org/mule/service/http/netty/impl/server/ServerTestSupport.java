/*
 * Starts NettyHttpServers for tests on loopback with a random port, a 1000 ms idle timeout and an
 * echo handler at /echo. It also gives tests the means to talk to them: URLs, JDK clients, raw
 * sockets with a read timeout, and exchange, which writes raw bytes and reads one response. start
 * applies the caller's edits after its own defaults, so a test can override any of them. The bound
 * port is read back from the running server, so url, client and socket can only be used after
 * start has returned.
 */
package org.mule.service.http.netty.impl.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.InputStreamHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;
import org.mule.service.http.netty.impl.TestTlsContextFactory;
import org.mule.service.http.netty.impl.client.Peers;

/**
 * Starts servers on 127.0.0.1 with an echo handler at /echo, and talks to them. The client tests use these servers too.
 */
public final class ServerTestSupport {

  /**
   * One cached pool is passed to every server as its executor. NettyHttpServerTest also uses it
   * for its delayed socket close.
   */
  static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
  /**
   * NO_STATUS ignores the outcome of sending the response, for handlers that do not check it.
   */
  public static final ResponseStatusCallback NO_STATUS = new ResponseStatusCallback() {

    @Override
    public void responseSendFailure(Throwable throwable) {}

    @Override
    public void responseSendSuccessfully() {}
  };

  private ServerTestSupport() {}

  /**
   * The echo handler answers with the request's method, path, query parameter a, header x-test and body; with a query
   * parameter "stream", the body goes back with no known length; with "delay", that many milliseconds later.
   */
  public static NettyHttpServer start(UnaryOperator<HttpServerConfiguration.Builder> config) throws IOException {
    // Port 0 lets the OS pick a free port, and getServerAddress reports it later. The caller's
    // operator runs after these settings, so setConnectionIdleTimeout(500) replaces the 1000 ms
    // default.
    NettyHttpServer server = new NettyHttpServer(config.apply(HttpServerConfiguration.builder().setName("test")
        .setHost("127.0.0.1").setPort(0).setConnectionIdleTimeout(1000)).build(), EXECUTOR);
    server.addRequestHandler("/echo", (context, callback) -> {
      HttpRequest request = context.getRequest();
      byte[] body;
      try {
        body = request.getEntity().getBytes();
        // Every delay value is slept in turn, so delay=100&delay=200 waits 300 ms before
        // answering.
        for (String delay : request.getQueryParams().getAll("delay")) {
          Thread.sleep(Long.parseLong(delay));
        }
      } catch (IOException | InterruptedException e) {
        throw new IllegalStateException(e);
      }
      // x-query is the List.toString of the "a" values, so a=1&a=2 gives "[1, 2]" and no "a" gives
      // "[]". A missing X-Test header comes back as "null". Any stream value, even an empty one,
      // switches the body to a stream of unknown length.
      callback.responseReady(HttpResponse.builder().addHeader("x-method", request.getMethod())
          .addHeader("x-path", request.getPath()).addHeader("x-query", String.valueOf(request.getQueryParams().getAll("a")))
          .addHeader("x-test", String.valueOf(request.getHeaderValue("X-Test")))
          .entity(request.getQueryParams().get("stream") == null ? new ByteArrayHttpEntity(body)
              : new InputStreamHttpEntity(new ByteArrayInputStream(body)))
          .build(), NO_STATUS);
    });
    return (NettyHttpServer) server.start();
  }

  static String url(NettyHttpServer server, String scheme, String path) {
    // The path is appended as given, so it may carry a query string.
    return scheme + "://127.0.0.1:" + server.getServerAddress().getPort() + path;
  }

  /**
   * The connect timeout is 5 s. With tls set, the SSL context comes from the same
   * TestTlsContextFactory(false) that the ALPN test gives its server.
   */
  static HttpClient client(HttpClient.Version version, boolean tls) {
    HttpClient.Builder builder = HttpClient.newBuilder().version(version).connectTimeout(Duration.ofSeconds(5));
    return (tls ? builder.sslContext(new TestTlsContextFactory(false).createSslContext()) : builder).build();
  }

  static Socket socket(NettyHttpServer server) throws IOException {
    Socket socket = new Socket("127.0.0.1", server.getServerAddress().getPort());
    // The 5 s read timeout turns a response that never comes into an exception instead of a hung
    // test.
    socket.setSoTimeout(5000);
    return socket;
  }

  /**
   * Writes the bytes, if any, and reads one response: its head and, after a Content-Length, its body.
   */
  static String exchange(Socket socket, String request) throws IOException {
    // ISO-8859-1 writes each char as one byte, so the request is sent byte for byte. An empty
    // string writes nothing and only reads the next pipelined response.
    socket.getOutputStream().write(request.getBytes(ISO_8859_1));
    String head = Peers.readHead(socket.getInputStream());
    // A head without Content-Length, such as 100 Continue, is returned with no body read.
    return head + Peers.readBody(socket.getInputStream(), head);
  }
}
