// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api;

public class Http1ProtocolConfig {

  private final boolean enabled;

  public Http1ProtocolConfig(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
