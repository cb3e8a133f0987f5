// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.client.auth;

/**
 * The credentials a request authenticates with. Domain and workstation are for NTLM only.
 */
public class HttpAuthentication {

  private final HttpAuthenticationType type;
  private final String username;
  private final String password;
  private final boolean preemptive;
  private final String domain;
  private final String workstation;

  public HttpAuthentication(HttpAuthenticationType type, String username, String password, boolean preemptive) {
    this(type, username, password, preemptive, null, null);
  }

  public HttpAuthentication(HttpAuthenticationType type, String username, String password, boolean preemptive, String domain,
                            String workstation) {
    this.type = type;
    this.username = username;
    this.password = password;
    this.preemptive = preemptive;
    this.domain = domain;
    this.workstation = workstation;
  }

  public HttpAuthenticationType getType() {
    return type;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  /**
   * @return whether the credentials go with the first request, before any challenge.
   */
  public boolean isPreemptive() {
    return preemptive;
  }

  public String getDomain() {
    return domain;
  }

  public String getWorkstation() {
    return workstation;
  }
}
