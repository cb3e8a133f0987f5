package org.mule.service.http.netty.impl.client;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.concurrent.TimeUnit.SECONDS;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

/**
 * Base of the client job tests: clients and peers made in a test are closed after it.
 */
abstract class ClientJobs {

  static final ExecutorService SERVER_IO = Executors.newCachedThreadPool();
  static final HttpRequestOptions OPTIONS = HttpRequestOptions.builder().responseTimeout(5000).build();
  final List<AutoCloseable> toClose = new CopyOnWriteArrayList<>();

  @AfterEach
  void closeAll() throws Exception {
    for (AutoCloseable closeable : toClose) {
      closeable.close();
    }
  }

  NettyHttpClient client(UnaryOperator<NettyHttpClient.Builder> config) {
    NettyHttpClient client = Peers.client(config);
    toClose.add(client::stop);
    return client;
  }

  <T extends AutoCloseable> T closing(T closeable) {
    toClose.add(closeable);
    return closeable;
  }

  static HttpResponse get(NettyHttpClient client, String uri, HttpRequestOptions options) throws Exception {
    return client.sendAsync(HttpRequest.builder().uri(uri).build(), options).get(10, SECONDS);
  }

  static String body(HttpResponse response) throws Exception {
    return new String(response.getEntity().getBytes(), ISO_8859_1);
  }
}
