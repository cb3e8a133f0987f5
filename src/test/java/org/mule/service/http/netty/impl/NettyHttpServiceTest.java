/*
 * Drives the service end to end: a server and a client from the service's own factories exchange a
 * POST over loopback. Stopping the service must then also close the server it created.
 */
package org.mule.service.http.netty.impl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mule.service.http.netty.impl.server.ServerTestSupport.NO_STATUS;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;

class NettyHttpServiceTest {

  @Test
  void clientAndServerFromFactoriesExchangeRequestAndStop() throws Exception {
    // The flag service answers false for every feature, so all flagged behaviour stays at its
    // default.
    NettyHttpService service = new NettyHttpService(feature -> false);
    service.start();
    // Port 0 lets the system pick a free port; getServerAddress then reports the one actually
    // bound.
    HttpServer server = service.getServerFactory()
        .create(HttpServerConfiguration.builder().setName("server").setHost("127.0.0.1").setPort(0).build());
    // Echoes the request entity back under 202, so both the status and the body show the request
    // went through this handler.
    server.addRequestHandler("/echo", (context, callback) -> callback.responseReady(HttpResponse.builder().statusCode(202)
        .entity(context.getRequest().getEntity()).build(), NO_STATUS));
    server.start();
    HttpClient client = service.getClientFactory().create(HttpClientConfiguration.builder().setName("client").build());
    String uri = "http://127.0.0.1:" + server.getServerAddress().getPort() + "/echo";

    HttpResponse response = client.send(HttpRequest.builder().method("POST").uri(uri)
        .entity(new ByteArrayHttpEntity("ping".getBytes(UTF_8))).build(), HttpRequestOptions.builder().build());
    assertEquals(202, response.getStatusCode());
    assertEquals("ping", new String(response.getEntity().getBytes(), UTF_8));

    service.stop();
    // The server is never stopped directly: a refused connection to its port shows that
    // service.stop() closed it too.
    assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", server.getServerAddress().getPort()).close());
  }
}
