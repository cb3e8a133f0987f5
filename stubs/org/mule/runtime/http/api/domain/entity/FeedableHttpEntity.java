// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.domain.entity;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.mule.runtime.api.util.MultiMap;

/**
 * An entity whose content is fed by its producer while a reader consumes it.
 */
public interface FeedableHttpEntity extends HttpEntity {

  void feed(ByteBuffer data) throws IOException;

  void error(Exception exception);

  void complete();

  void completeWithTrailers(MultiMap<String, String> trailers);
}
