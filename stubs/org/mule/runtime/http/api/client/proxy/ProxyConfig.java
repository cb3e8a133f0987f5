// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.client.proxy;

/**
 * An HTTP proxy: its address, optional credentials, and the hosts reached without it (comma separated).
 */
public class ProxyConfig {

  private final String host;
  private final int port;
  private final String username;
  private final String password;
  private final String nonProxyHosts;

  public ProxyConfig(String host, int port, String username, String password, String nonProxyHosts) {
    this.host = host;
    this.port = port;
    this.username = username;
    this.password = password;
    this.nonProxyHosts = nonProxyHosts;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getNonProxyHosts() {
    return nonProxyHosts;
  }

  /**
   * A SOCKS proxy, of version 4 or 5.
   */
  public static class SocksProxyConfig extends ProxyConfig {

    private final int version;

    public SocksProxyConfig(String host, int port, String username, String password, String nonProxyHosts, int version) {
      super(host, port, username, password, nonProxyHosts);
      this.version = version;
    }

    public int getVersion() {
      return version;
    }
  }
}
