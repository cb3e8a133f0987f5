/*
 * Push contract for a body: feed any number of pieces, then end with complete,
 * completeWithTrailers or error.
 */
package org.mule.service.http.netty.impl.message.content;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.mule.runtime.api.util.MultiMap;

/**
 * What a response's body is fed through as it arrives from the network, until it completes or fails.
 */
public interface Feedable {

  void feed(ByteBuffer data) throws IOException;

  void error(Exception exception);

  /**
   * Ends the body with no trailers.
   */
  default void complete() {
    // Implementations only need completeWithTrailers; complete delegates to it with an empty map.
    completeWithTrailers(MultiMap.emptyMultiMap());
  }

  void completeWithTrailers(MultiMap<String, String> trailers);
}
