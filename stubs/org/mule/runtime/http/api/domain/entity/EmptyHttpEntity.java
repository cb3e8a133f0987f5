// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.domain.entity;

import java.io.InputStream;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.mule.runtime.api.util.MultiMap;

/**
 * An entity with no content, that may still carry trailers.
 */
public class EmptyHttpEntity implements HttpEntity {

  private final CompletableFuture<MultiMap<String, String>> trailers;

  public EmptyHttpEntity() {
    this(CompletableFuture.completedFuture(MultiMap.emptyMultiMap()));
  }

  public EmptyHttpEntity(CompletableFuture<MultiMap<String, String>> trailers) {
    this.trailers = trailers;
  }

  @Override
  public boolean isStreaming() {
    return false;
  }

  @Override
  public InputStream getContent() {
    return InputStream.nullInputStream();
  }

  @Override
  public byte[] getBytes() {
    return new byte[0];
  }

  @Override
  public OptionalLong getBytesLength() {
    return OptionalLong.of(0);
  }

  @Override
  public void onComplete(BiConsumer<? super MultiMap<String, String>, ? super Throwable> completionCallback) {
    trailers.whenComplete(completionCallback);
  }
}
