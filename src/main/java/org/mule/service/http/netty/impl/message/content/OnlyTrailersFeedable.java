/*
 * Feedable that discards body bytes and only settles a trailers future supplied by the caller, who
 * keeps reading that future.
 */
package org.mule.service.http.netty.impl.message.content;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.util.MultiMap;

/**
 * For a response whose body is already whole, or has none: fed data is dropped, and the end only delivers the trailers.
 */
public class OnlyTrailersFeedable implements Feedable {

  private final CompletableFuture<MultiMap<String, String>> trailers;

  public OnlyTrailersFeedable(CompletableFuture<MultiMap<String, String>> trailers) {
    this.trailers = trailers;
  }

  @Override
  public void feed(ByteBuffer data) {
    // The body is already known
  }

  @Override
  public void error(Exception exception) {
    // A failure reaches readers of the future as an exceptional completion.
    trailers.completeExceptionally(exception);
  }

  @Override
  public void completeWithTrailers(MultiMap<String, String> trailers) {
    // The trailers supplied at the end become the future's value.
    this.trailers.complete(trailers);
  }
}
