/*
 * Each creation helper for the client tests registers a shutdown action in toClose as it builds,
 * and closeAll runs those actions in the order they were added after every test. The static
 * helpers send with a ten-second wait and read bodies byte for byte.
 */
package org.mule.service.http.netty.impl.client;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.concurrent.TimeUnit.SECONDS;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.service.http.netty.impl.NettyHttpService;
import org.mule.service.http.netty.impl.server.NettyHttpServer;
import org.mule.service.http.netty.impl.server.ServerTestSupport;

/**
 * Base of the client job tests: clients, services and peers made in a test are closed after it.
 */
abstract class ClientJobs {

  /**
   * Five seconds for the response, inside the helpers' ten-second get, so a slow peer fails as a
   * client timeout before get gives up.
   */
  static final HttpRequestOptions OPTIONS = HttpRequestOptions.builder().responseTimeout(5000).build();
  /**
   * Copy-on-write, so an action added while closeAll iterates cannot cause a
   * ConcurrentModificationException.
   */
  final List<AutoCloseable> toClose = new CopyOnWriteArrayList<>();
  /**
   * The service that {@link #serviceClient} started last.
   */
  NettyHttpService service;

  @AfterEach
  void closeAll() throws Exception {
    for (AutoCloseable closeable : toClose) {
      closeable.close();
    }
  }

  NettyHttpClient client(UnaryOperator<NettyHttpClient.Builder> config) {
    NettyHttpClient client = Peers.client(config);
    // The client's stop is registered, so tests need not stop the client themselves.
    toClose.add(client::stop);
    return client;
  }

  /**
   * @return a client made by the factory of a service started with the host's flags.
   */
  HttpClient serviceClient(FeatureFlaggingService flags, HttpClientConfiguration configuration) {
    service = new NettyHttpService(flags);
    // Started before its factory is used; a service made by a later call replaces this field, but
    // every service's stop stays registered.
    service.start();
    toClose.add(service::stop);
    return service.getClientFactory().create(configuration);
  }

  /**
   * @return the port of a server of the project's with the handler on every path.
   */
  int server(UnaryOperator<HttpServerConfiguration.Builder> config, RequestHandler handler) throws IOException {
    NettyHttpServer server = ServerTestSupport.start(config);
    server.addRequestHandler("/*", handler);
    toClose.add(server::stop);
    return server.getServerAddress().getPort();
  }

  <T extends AutoCloseable> T closing(T closeable) {
    toClose.add(closeable);
    return closeable;
  }

  static HttpResponse get(HttpClient client, String uri, HttpRequestOptions options) throws Exception {
    // Waits at most ten seconds. A failed request surfaces as an ExecutionException whose cause is
    // the client's error.
    return client.sendAsync(HttpRequest.builder().uri(uri).build(), options).get(10, SECONDS);
  }

  static String body(HttpResponse response) throws Exception {
    // ISO-8859-1 turns each byte into one char, so any body reads back without decoding errors.
    return new String(response.getEntity().getBytes(), ISO_8859_1);
  }
}
