/*
 * Tests the feedable entity that the client fills from the network. Data goes in through feed, and
 * complete, completeWithTrailers or error end it. It can be read either as an InputStream or
 * through an onData consumer, but not both. A recording ReadPolicy logs what the entity reports as
 * bytes are buffered and drained and when it ends.
 */
package org.mule.service.http.netty.impl.message;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.util.MultiMap;
import org.mule.service.http.netty.impl.message.content.NettyFeedableHttpEntity;
import org.mule.service.http.netty.impl.streaming.ReadPolicy;

class NettyFeedableHttpEntityTest {

  private final List<String> policyCalls = new CopyOnWriteArrayList<>();
  /**
   * Records each call so the tests can check the running buffered totals and that terminate comes
   * last.
   */
  private final ReadPolicy recordingPolicy = new ReadPolicy() {

    @Override
    public void onBuffered(long bufferedBytes) {
      policyCalls.add("buffered " + bufferedBytes);
    }

    @Override
    public void onDrained(long bufferedBytes) {
      policyCalls.add("drained " + bufferedBytes);
    }

    @Override
    public void terminate() {
      policyCalls.add("terminate");
    }
  };

  private static ByteBuffer bytes(String text) {
    return ByteBuffer.wrap(text.getBytes(UTF_8));
  }

  private static MultiMap<String, String> trailers() {
    MultiMap<String, String> trailers = new MultiMap<>();
    trailers.put("checksum", "abc");
    return trailers;
  }

  @Test
  void chunksFedWithTrailersAreReadWholeAsStream() throws Exception {
    // -1 marks the length as unknown; the test further down passes 5 and gets 5 back from
    // getBytesLength.
    NettyFeedableHttpEntity entity = new NettyFeedableHttpEntity(-1, null, recordingPolicy);
    CompletableFuture<MultiMap<String, String>> completed = new CompletableFuture<>();
    entity.onComplete((trailers, error) -> completed.complete(trailers));
    // The stream is taken before anything is fed, so the data is buffered until it is read.
    InputStream content = entity.getContent();

    entity.feed(bytes("hel"));
    entity.feed(bytes("lo"));
    entity.completeWithTrailers(trailers());

    assertEquals("hello", new String(content.readAllBytes(), UTF_8));
    assertEquals("abc", completed.get(5, TimeUnit.SECONDS).get("checksum"));
    // Once the entity is read as a stream, adding a data consumer is rejected.
    assertThrows(IllegalStateException.class, () -> entity.onData(data -> {
    }));
    // Feeding after completion fails with an IOException.
    assertThrows(IOException.class, () -> entity.feed(bytes("late")));
    // Buffered totals rise with each feed (3 bytes, then 5), and draining brings them to 0. Other
    // calls may come in between, so only containment is checked.
    assertTrue(policyCalls.containsAll(List.of("buffered 3", "buffered 5", "drained 0", "terminate")), policyCalls::toString);
  }

  @Test
  void chunksFedAreDeliveredToDataConsumer() throws Exception {
    NettyFeedableHttpEntity entity = new NettyFeedableHttpEntity(5, null, recordingPolicy);
    // Fed before any consumer is set, so these bytes wait in the buffer.
    entity.feed(bytes("he"));
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    // Setting the consumer hands it the waiting "he"; "llo" then goes straight to it.
    entity.onData(data -> received.write(data.array(), data.position(), data.remaining()));
    entity.feed(bytes("llo"));
    entity.complete();

    assertEquals("hello", received.toString(UTF_8));
    assertEquals(5, entity.getBytesLength().getAsLong());
    // With a data consumer set, the stream can no longer be taken.
    assertThrows(IllegalStateException.class, entity::getContent);
    // The two waiting bytes are reported as buffered and then drained to 0 as soon as the consumer
    // takes them.
    assertEquals(List.of("buffered 2", "drained 0"), policyCalls.subList(0, 2));
    assertEquals("terminate", policyCalls.get(policyCalls.size() - 1));
  }

  @Test
  void errorReachesReaderAsIOExceptionAndCompletionCallbacks() {
    NettyFeedableHttpEntity entity = new NettyFeedableHttpEntity();
    InputStream content = entity.getContent();
    IOException failure = new IOException("connection reset");
    entity.error(failure);

    // The reader gets the same exception instance that was passed to error.
    assertSame(failure, assertThrows(IOException.class, content::readAllBytes));
    // After an error the entity cannot also be completed.
    assertThrows(IllegalStateException.class, entity::complete);
    // consumed reactively, the error reaches the completion callbacks too
    NettyFeedableHttpEntity reactive = new NettyFeedableHttpEntity();
    CompletableFuture<Throwable> seen = new CompletableFuture<>();
    reactive.onComplete((trailers, error) -> seen.complete(error));
    reactive.onData(data -> {
    });
    reactive.error(failure);
    // getNow passes only because the callback runs before error returns.
    assertSame(failure, seen.getNow(null));
  }
}
