// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.domain.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.OptionalLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.mule.runtime.api.util.MultiMap;

/**
 * The body of an HTTP message.
 */
public interface HttpEntity {

  /**
   * @return whether the content is read as it arrives, through {@link #getContent()}.
   */
  boolean isStreaming();

  /**
   * @return whether the content can be received through {@link #onData(Consumer)}.
   */
  default boolean isReactive() {
    return false;
  }

  /**
   * @return whether the entity is made of parts.
   */
  default boolean isComposed() {
    return false;
  }

  InputStream getContent();

  byte[] getBytes() throws IOException;

  OptionalLong getBytesLength();

  default EntitySubscription onData(Consumer<ByteBuffer> consumer) {
    throw new UnsupportedOperationException("This entity is not reactive");
  }

  /**
   * Called with the trailers once the content has ended, or with the error that ended it.
   */
  default void onComplete(BiConsumer<? super MultiMap<String, String>, ? super Throwable> completionCallback) {
    completionCallback.accept(MultiMap.emptyMultiMap(), null);
  }
}
