/*
 * Holds one static helper that moves cursor-backed request content back to its start before it is
 * sent again, logging failures under the given client name.
 */
package org.mule.service.http.netty.impl.util;

import static org.slf4j.LoggerFactory.getLogger;

import java.io.IOException;

import org.mule.runtime.api.streaming.Cursor;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.slf4j.Logger;

public final class CursorUtils {

  private static final Logger LOGGER = getLogger(CursorUtils.class);

  private CursorUtils() {}

  /**
   * Moves the entity's content back to its start when it is a {@link Cursor}, so it can be sent again. Only plain
   * streaming entities are looked at: asking a reactive entity for its stream would change how it is consumed. A failed
   * rewind is logged and the content is sent from where it is.
   */
  public static void rewindStreamContentIfPossible(HttpEntity entity, String clientName) {
    if (entity == null || !entity.isStreaming() || entity.isReactive()) {
      return;
    }
    // Content that is not a Cursor cannot be moved back, so it is left where it is.
    if (entity.getContent() instanceof Cursor cursor) {
      try {
        cursor.seek(0);
      } catch (IOException e) {
        // The failure is only logged, not rethrown, so the caller goes on with the content at its
        // current position.
        LOGGER.warn("Client '{}' could not rewind the request content", clientName, e);
      }
    }
  }
}
