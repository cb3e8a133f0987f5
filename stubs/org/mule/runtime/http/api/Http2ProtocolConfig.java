// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api;

import java.util.Optional;

/**
 * Whether HTTP/2 is enabled. No HTTP/2 setting is configured, so each stays at the library default.
 */
public class Http2ProtocolConfig {

  private final boolean enabled;

  public Http2ProtocolConfig(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public Optional<Long> getHeaderTableSize() {
    return Optional.empty();
  }

  public Optional<Long> getMaxConcurrentStreams() {
    return Optional.empty();
  }

  public Optional<Integer> getInitialWindowSize() {
    return Optional.empty();
  }

  public Optional<Integer> getMaxFrameSize() {
    return Optional.empty();
  }

  public Optional<Long> getMaxHeaderListSize() {
    return Optional.empty();
  }
}
