/*
 * Tests streamed responses against raw socket peers that write exact bytes. They check that the
 * body can be read before it has fully arrived and that trailers come last. They also check that
 * reading from the socket stops when the response buffer is full, and that a multipart/mixed body
 * is split into its parts. peer() reads the request head first, so each conversation only writes
 * the response.
 */
package org.mule.service.http.netty.impl.client;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.domain.entity.multipart.MultipartHttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

class StreamingResponseTest extends ClientJobs {

  private String peer(Peers.Conversation conversation) throws Exception {
    ServerSocket peer = closing(Peers.listen(socket -> {
      Peers.readHead(socket.getInputStream());
      conversation.talk(socket);
    }));
    return "http://127.0.0.1:" + peer.getLocalPort();
  }

  @Test
  void bodyIsReadAsItArrivesAndTrailersComeLast() throws Exception {
    CountDownLatch firstRead = new CountDownLatch(1);
    String uri = peer(socket -> {
      OutputStream out = socket.getOutputStream();
      // Chunked encoding: "5" is the size of the chunk "first".
      out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nfirst\r\n".getBytes(ISO_8859_1));
      out.flush();
      // Holds back the rest until the test has read the first chunk, so the test only passes if
      // the body is handed over as it arrives.
      firstRead.await(5, SECONDS);
      // The last chunk, size 4, is followed by the zero-size chunk and then the trailer X-T.
      out.write("4\r\nlast\r\n0\r\nX-T: done\r\n\r\n".getBytes(ISO_8859_1));
      out.flush();
      socket.getInputStream().read();
    });
    NettyHttpClient client = client(b -> b.withResponseStreamingEnabled(true));
    HttpResponse response = get(client, uri, OPTIONS);
    CompletableFuture<MultiMap<String, String>> trailers = new CompletableFuture<>();
    response.getEntity().onComplete((t, e) -> trailers.complete(t));
    InputStream content = response.getEntity().getContent();
    assertEquals("first", new String(content.readNBytes(5), ISO_8859_1));
    // The trailers cannot be done yet, because the peer has not sent them.
    assertTrue(!trailers.isDone());
    firstRead.countDown();
    assertEquals("last", new String(content.readAllBytes(), ISO_8859_1));
    assertEquals("done", trailers.get(5, SECONDS).get("X-T"));
  }

  @Test
  void readingStopsAboveTheBufferSizeUntilTheReaderDrains() throws Exception {
    // 16 MiB, far more than the 1024-byte response buffer set below.
    int total = 16 * 1024 * 1024;
    AtomicLong written = new AtomicLong();
    String uri = peer(socket -> {
      OutputStream out = socket.getOutputStream();
      out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + total + "\r\n\r\n").getBytes(ISO_8859_1));
      byte[] chunk = new byte[64 * 1024];
      // written goes up only after a write returns, so a blocked write stops the count.
      while (written.get() < total) {
        out.write(chunk);
        written.addAndGet(chunk.length);
      }
    });
    NettyHttpClient client = client(b -> b.withResponseStreamingEnabled(true).withResponseBufferSize(1024));
    HttpResponse response = get(client, uri, HttpRequestOptions.builder().responseTimeout(30000).build());
    // Gives the peer time to write as much as the client lets it while nobody reads.
    Thread.sleep(500);
    assertTrue(written.get() < total, "the peer could write all while nobody read");
    // Once the reader drains, reading must start again and every byte must arrive.
    assertTimeoutPreemptively(Duration.ofSeconds(20),
                              () -> assertEquals(total, response.getEntity().getContent().readAllBytes().length));
  }

  @Test
  void multipartMixedResponseGivesItsParts() throws Exception {
    // One text part between boundary B and the closing "--B--".
    String body = "--B\r\nContent-Type: text/plain\r\n\r\nhello\r\n--B--\r\n";
    String uri = peer(socket -> Peers.respond(socket, "200 OK\r\nContent-Type: multipart/mixed; boundary=B", body));
    HttpResponse response = get(client(b -> b.withResponseStreamingEnabled(true)), uri, OPTIONS);
    var part = ((MultipartHttpEntity) response.getEntity()).getParts().iterator().next();
    assertEquals("hello", new String(part.getInputStream().readAllBytes(), ISO_8859_1));
  }
}
