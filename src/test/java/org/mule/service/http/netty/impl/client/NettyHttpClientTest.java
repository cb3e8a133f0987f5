/*
 * Runs the client against a project server that records every request and its body by path. Each
 * test then checks on the server side how each kind of entity was framed: fixed, streamed, fed
 * piece by piece and multipart. It also covers the header limit, gzip decompression, the
 * Connection header and DNS resolver shutdown.
 */
package org.mule.service.http.netty.impl.client;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.service.http.netty.impl.client.Peers.reply;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import io.netty.resolver.dns.DnsAddressResolverGroup;

import org.junit.jupiter.api.Test;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.entity.InputStreamHttpEntity;
import org.mule.runtime.http.api.domain.entity.multipart.HttpPart;
import org.mule.runtime.http.api.domain.entity.multipart.MultipartHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.netty.impl.message.content.NettyFeedableHttpEntity;
import org.mule.service.http.netty.impl.server.util.HttpParser;

class NettyHttpClientTest extends ClientJobs {

  /**
   * Keyed by path, so each request needs its own path, or a later one overwrites the earlier
   * record.
   */
  private final Map<String, HttpRequest> received = new ConcurrentHashMap<>();
  private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

  private String server() throws Exception {
    return "http://127.0.0.1:" + server(b -> b, (context, callback) -> {
      HttpRequest request = context.getRequest();
      try {
        // The body is read before anything is recorded, so if reading fails, no entry is made and
        // the server replies 500 with the error text.
        byte[] body = request.getEntity().getBytes();
        received.put(request.getPath(), request);
        bodies.put(request.getPath(), body);
        // /gzip answers with gzipped fixed text and a Content-Encoding header, so a client with
        // decompression on must return the plain text.
        if (request.getPath().equals("/gzip")) {
          ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
          try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write("unzipped".getBytes(ISO_8859_1));
          }
          reply(callback, HttpResponse.builder().addHeader("Content-Encoding", "gzip")
              .entity(new ByteArrayHttpEntity(gzipped.toByteArray())).build());
        } else {
          // Every other path answers 201 with the method in X-Method and the body prefixed by "got
          // ", so an empty body comes back as "got ".
          reply(callback, HttpResponse.builder().statusCode(201).addHeader("X-Method", request.getMethod())
              .entity(new ByteArrayHttpEntity(("got " + new String(body, ISO_8859_1)).getBytes(ISO_8859_1))).build());
        }
      } catch (Exception e) {
        reply(callback, 500, e.toString());
      }
    });
  }

  private HttpResponse post(NettyHttpClient client, String uri, HttpEntity entity, String... headers) throws Exception {
    var builder = HttpRequest.builder().method("POST").uri(uri).entity(entity);
    // Headers come as name and value pairs; an odd count makes headers[i + 1] throw
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < headers.length; i += 2) {
      builder.addHeader(headers[i], headers[i + 1]);
    }
    return client.sendAsync(builder.build(), OPTIONS).get(10, SECONDS);
  }

  @Test
  void sendsRequestsAndReceivesWholeResponsesOnOneConnection() throws Exception {
    String base = server();
    AtomicBoolean resolversClosed = new AtomicBoolean();
    NettyHttpClient client = client(b -> b.withUsingPersistentConnections(true)
        .withDnsResolverGroupFactory(dns -> new DnsAddressResolverGroup(dns) {

          // Overrides close only to record that the client's stop reaches the resolver group it
          // built.
          @Override
          public void close() {
            resolversClosed.set(true);
            super.close();
          }
        }));
    HttpResponse response = get(client, base + "/get", OPTIONS);
    assertEquals(201, response.getStatusCode());
    assertEquals("GET", response.getHeaderValue("X-Method"));
    assertEquals("got ", body(response));
    // each request's own framing on the reused connection
    assertEquals("got streamed", body(post(client, base + "/stream",
                                           new InputStreamHttpEntity(new ByteArrayInputStream("streamed".getBytes(ISO_8859_1))))));
    // A stream entity has no known length, so it goes out chunked.
    assertEquals("chunked", received.get("/stream").getHeaderValue("Transfer-Encoding"));
    // With persistent connections, no Connection header goes out on the GET.
    assertEquals(null, received.get("/get").getHeaderValue("Connection"));
    // a reactive entity fed faster than the connection asks for data
    NettyFeedableHttpEntity fed = new NettyFeedableHttpEntity();
    // All 1000 one-byte buffers are fed and the entity is completed before sending, so the data is
    // queued ahead of any demand; the echoed 1000 x's show none were lost or reordered.
    for (int i = 0; i < 1000; i++) {
      fed.feed(ByteBuffer.wrap(new byte[] {'x'}));
    }
    fed.complete();
    assertEquals("got " + "x".repeat(1000), body(post(client, base + "/fed", fed)));

    // The boundary given in Content-Type must be the one used in the body, or the parsing below
    // finds no parts.
    post(client, base + "/multipart", new MultipartHttpEntity(List.of(new HttpPart("a", null, "one".getBytes(ISO_8859_1), null),
                                                                       new HttpPart("b", "b.txt", "two".getBytes(ISO_8859_1),
                                                                                    "text/plain"))),
         "Content-Type", "multipart/form-data; boundary=XyZ");
    HttpRequest multipart = received.get("/multipart");
    assertEquals("multipart/form-data; boundary=XyZ", multipart.getHeaderValue("Content-Type"));
    // The server-side parser reads the raw body back into parts, so the second part's bytes and
    // file name are checked as they arrived.
    List<HttpPart> parts = List.copyOf(HttpParser.parseMultipartContent(new ByteArrayInputStream(bodies.get("/multipart")),
                                                                        multipart.getHeaderValue("Content-Type")));
    assertEquals("two", new String(parts.get(1).getInputStream().readAllBytes(), ISO_8859_1));
    assertEquals("b.txt", parts.get(1).getFileName());
    // stop() must close the resolver group, since nothing else in this test closes it.
    client.stop();
    assertTrue(resolversClosed.get());
  }

  @Test
  void headerLimitDecompressionAndConnectionClose() throws Exception {
    String base = server();
    // The limit is read into static state, so refreshSystemProperties is needed after setting it
    // and again after clearing it in finally; otherwise later tests keep a limit of 2.
    System.setProperty("mule.http.MAX_CLIENT_REQUEST_HEADERS", "2");
    NettyHttpClient.refreshSystemProperties();
    try {
      NettyHttpClient client = client(b -> b.withDecompressionEnabled(true));
      // The request is rejected with an IllegalArgumentException, and the check after the finally
      // block confirms it never reached the server.
      ExecutionException error = assertThrows(ExecutionException.class, () -> post(client, base + "/many",
                                                                                   new ByteArrayHttpEntity(new byte[1]), "a", "1",
                                                                                   "b", "2"));
      assertInstanceOf(IllegalArgumentException.class, error.getCause());
      assertEquals("unzipped", body(get(client, base + "/gzip", OPTIONS)));
      // This client is not set for persistent connections, and the server saw it ask to close the
      // connection after the response.
      assertEquals("close", received.get("/gzip").getHeaderValue("Connection"));
    } finally {
      System.clearProperty("mule.http.MAX_CLIENT_REQUEST_HEADERS");
      NettyHttpClient.refreshSystemProperties();
    }
    assertTrue(received.get("/many") == null);
  }
}
