/*
 * Feedable that bridges network data to a stream read by an entity. A trailers future is settled
 * when the body ends or fails.
 */
package org.mule.service.http.netty.impl.message.content;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.util.MultiMap;
import org.mule.service.http.netty.impl.streaming.CancelableOutputStream;

/**
 * Writes fed data to a stream whose other end an entity reads; the end closes the stream and delivers the trailers, an error
 * cancels the stream and fails the trailers.
 */
public class StreamAndFutureFeedable implements Feedable {

  private final CancelableOutputStream dataSink;
  private final CompletableFuture<MultiMap<String, String>> trailers;

  public StreamAndFutureFeedable(CancelableOutputStream dataSink, CompletableFuture<MultiMap<String, String>> trailers) {
    this.dataSink = dataSink;
    this.trailers = trailers;
  }

  @Override
  public void feed(ByteBuffer data) throws IOException {
    // Copies the buffer's remaining bytes and advances its position to its limit, so the written
    // array does not depend on the buffer afterwards.
    byte[] bytes = new byte[data.remaining()];
    data.get(bytes);
    dataSink.write(bytes);
  }

  @Override
  public void error(Exception exception) {
    // Both the stream's reader and anyone waiting on the trailers learn of the same failure.
    dataSink.cancel(exception);
    trailers.completeExceptionally(exception);
  }

  @Override
  public void completeWithTrailers(MultiMap<String, String> trailers) {
    // The stream is closed before the trailers complete, so anyone woken by the trailers finds the
    // body already ended.
    dataSink.close();
    this.trailers.complete(trailers);
  }
}
