// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.domain.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.mule.runtime.api.util.MultiMap;

/**
 * An entity read from a stream, of known or unknown length, whose trailers may come later.
 */
public class InputStreamHttpEntity implements HttpEntity {

  private final InputStream content;
  private final Long length;
  private final CompletableFuture<MultiMap<String, String>> trailers;

  public InputStreamHttpEntity(InputStream content) {
    this(content, null);
  }

  public InputStreamHttpEntity(InputStream content, Long length) {
    this(content, length, CompletableFuture.completedFuture(MultiMap.emptyMultiMap()));
  }

  public InputStreamHttpEntity(InputStream content, Long length, CompletableFuture<MultiMap<String, String>> trailers) {
    this.content = content;
    this.length = length;
    this.trailers = trailers;
  }

  @Override
  public boolean isStreaming() {
    return true;
  }

  @Override
  public InputStream getContent() {
    return content;
  }

  @Override
  public byte[] getBytes() throws IOException {
    return content.readAllBytes();
  }

  @Override
  public OptionalLong getBytesLength() {
    return length == null ? OptionalLong.empty() : OptionalLong.of(length);
  }

  @Override
  public void onComplete(BiConsumer<? super MultiMap<String, String>, ? super Throwable> completionCallback) {
    trailers.whenComplete(completionCallback);
  }
}
