/*
 * Adapts an entity to a Reactive Streams publisher of Netty buffers. The Flux is built once, in
 * the constructor, and subscribe only hands it the subscriber. Each subscription calls getContent
 * or getBytes afresh, so a second subscription starts from whatever the entity returns at that
 * time. The stream is returned as the generator's state and no cleanup closes it.
 */
package org.mule.service.http.netty.impl.client;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;

import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.SynchronousSink;

/**
 * Publishes the content of an entity as buffers: a streaming entity's stream is read one chunk per demanded buffer, an
 * entity held in memory goes out as one buffer. The stream is left open, so that a rewindable one can be sent again.
 */
public class ChunkedHttpEntityPublisher implements Publisher<ByteBuf> {

  private static final int CHUNK_SIZE = 8 * 1024;

  private final Flux<ByteBuf> content;

  /**
   * @param contentLength the length of the content when known, or null; a shorter content is read in one chunk.
   */
  public ChunkedHttpEntityPublisher(HttpEntity entity, Integer contentLength) {
    // A content length of 100 gives chunks of 100, 20000 gives 8192, and a length that is null or
    // 0 gives 8192.
    int chunkSize = contentLength != null && contentLength > 0 ? Math.min(contentLength, CHUNK_SIZE) : CHUNK_SIZE;
    if (entity.isStreaming()) {
      content = Flux.generate(entity::getContent, (InputStream stream, SynchronousSink<ByteBuf> sink) -> {
        try {
          // A new array is made per chunk because wrappedBuffer wraps it without copying; reusing
          // one array would overwrite buffers that have not yet been written out.
          byte[] chunk = new byte[chunkSize];
          // read may return fewer bytes than asked for, so each buffer holds only the bytes read.
          // -1 completes the publisher.
          int read = stream.read(chunk);
          if (read < 0) {
            sink.complete();
          } else {
            sink.next(Unpooled.wrappedBuffer(chunk, 0, read));
          }
        } catch (IOException e) {
          // A failed read ends the publisher with that error; the stream is still returned as the
          // state.
          sink.error(e);
        }
        return stream;
      });
    } else {
      content = Mono.fromCallable(entity::getBytes).map(Unpooled::wrappedBuffer).flux();
    }
  }

  @Override
  public void subscribe(Subscriber<? super ByteBuf> subscriber) {
    content.subscribe(subscriber);
  }
}
