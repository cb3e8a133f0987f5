/*
 * Tests request bodies with trailers over HTTPS with HTTP/1.1, HTTP/2 over TLS, cleartext HTTP/2,
 * and TLS with both protocols enabled. The test server always has HTTP/2 on and HTTP/1 on or off
 * as asked. It answers with the body it received followed by the trailers, so each assertion shows
 * whether the trailers made it through the protocol in use.
 */
package org.mule.service.http.netty.impl.client;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mule.service.http.netty.impl.client.Peers.reply;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.Http1ProtocolConfig;
import org.mule.runtime.http.api.Http2ProtocolConfig;
import org.mule.runtime.http.api.domain.entity.InputStreamHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.service.http.netty.impl.TestTlsContextFactory;
import org.mule.service.http.netty.impl.util.SslContextHelper;

class TlsAndHttp2Test extends ClientJobs {

  /**
   * @return the base URI of a server answering with the body it got and the trailers that came after it.
   */
  private String server(boolean tls, boolean http1) throws Exception {
    int port = server(b -> b.setTlsContextFactory(tls ? new TestTlsContextFactory(false) : null)
        .setHttp1Config(new Http1ProtocolConfig(http1)).setHttp2Config(new Http2ProtocolConfig(true)), (context, callback) -> {
      var entity = context.getRequest().getEntity();
      try {
        String body = new String(entity.getBytes(), ISO_8859_1);
        // The reply waits until the entity completes, so the trailers are known. With no trailers
        // the text is "{}".
        entity.onComplete((trailers, e) -> reply(callback, 200, body + " " + trailers));
      } catch (Exception e) {
        reply(callback, 500, e.toString());
      }
    });
    return (tls ? "https" : "http") + "://127.0.0.1:" + port;
  }

  /**
   * No trailer values give an empty map, and each value is added under the key x-t.
   */
  private String post(NettyHttpClient client, String uri, String... trailer) throws Exception {
    MultiMap<String, String> trailers = new MultiMap<>();
    for (String value : trailer) {
      trailers.put("x-t", value);
    }
    return body(client.send(HttpRequest.builder().method("POST").uri(uri).entity(
        new InputStreamHttpEntity(new ByteArrayInputStream("hi".getBytes(ISO_8859_1)), null, completedFuture(trailers)))
        .build(), OPTIONS));
  }

  @Test
  void httpsAndHttp2() throws Exception {
    var tls = new TestTlsContextFactory(false);
    NettyHttpClient https = client(b -> b.withSslContext(SslContextHelper.sslContextForClient(tls, true, false)));
    // Over HTTPS with HTTP/1.1 the trailer is sent but the server sees none.
    assertEquals("hi {}", post(https, server(true, true), "v"));
    NettyHttpClient h2 = client(b -> b.withSslContext(SslContextHelper.sslContextForClient(tls, false, true))
        .withHttp1Config(new Http1ProtocolConfig(false)).withHttp2Config(new Http2ProtocolConfig(true))
        .withConnectionIdleTimeout(30000));
    // This server has HTTP/1 off, so only HTTP/2 can serve the h2 client.
    String uri = server(true, false);
    assertEquals("hi {x-t=[v]}", post(h2, uri, "v"));
    // the next request on the connection has no trailers
    assertEquals("hi {}", post(h2, uri));
    // No SSL context, so this is cleartext HTTP/2 with HTTP/1 off on the client.
    NettyHttpClient h2c = client(b -> b.withHttp1Config(new Http1ProtocolConfig(false))
        .withHttp2Config(new Http2ProtocolConfig(true)));
    assertEquals("hi {x-t=[v]}", post(h2c, server(false, true), "v"));
    // both protocols on, ALPN agreeing on h2
    NettyHttpClient both = client(b -> b.withSslContext(SslContextHelper.sslContextForClient(tls, true, true))
        .withHttp2Config(new Http2ProtocolConfig(true)));
    assertEquals("hi {x-t=[v]}", post(both, server(true, true), "v"));
  }
}
