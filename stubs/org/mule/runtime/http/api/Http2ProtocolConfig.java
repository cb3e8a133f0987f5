// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api;

import static java.util.Optional.ofNullable;

import java.util.Optional;

/**
 * Whether HTTP/2 is enabled, and its settings. A null setting is not configured, so it stays at the library default.
 */
public class Http2ProtocolConfig {

  private final boolean enabled;
  private final Long headerTableSize;
  private final Long maxConcurrentStreams;
  private final Integer initialWindowSize;
  private final Integer maxFrameSize;
  private final Long maxHeaderListSize;

  public Http2ProtocolConfig(boolean enabled) {
    this(enabled, null, null, null, null, null);
  }

  public Http2ProtocolConfig(boolean enabled, Long headerTableSize, Long maxConcurrentStreams, Integer initialWindowSize,
                             Integer maxFrameSize, Long maxHeaderListSize) {
    this.enabled = enabled;
    this.headerTableSize = headerTableSize;
    this.maxConcurrentStreams = maxConcurrentStreams;
    this.initialWindowSize = initialWindowSize;
    this.maxFrameSize = maxFrameSize;
    this.maxHeaderListSize = maxHeaderListSize;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public Optional<Long> getHeaderTableSize() {
    return ofNullable(headerTableSize);
  }

  public Optional<Long> getMaxConcurrentStreams() {
    return ofNullable(maxConcurrentStreams);
  }

  public Optional<Integer> getInitialWindowSize() {
    return ofNullable(initialWindowSize);
  }

  public Optional<Integer> getMaxFrameSize() {
    return ofNullable(maxFrameSize);
  }

  public Optional<Long> getMaxHeaderListSize() {
    return ofNullable(maxHeaderListSize);
  }
}
