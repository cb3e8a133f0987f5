// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.tcp;

/**
 * Socket options of a client's connections. Null means the system default; the connection timeout is in milliseconds.
 */
public class TcpClientSocketProperties {

  private Integer sendBufferSize;
  private Integer receiveBufferSize;
  private Integer clientTimeout;
  private Integer linger;
  private Integer connectionTimeout = 30000;
  private boolean keepAlive;
  private boolean sendTcpNoDelay = true;

  public static Builder builder() {
    return new Builder();
  }

  public Integer getSendBufferSize() {
    return sendBufferSize;
  }

  public Integer getReceiveBufferSize() {
    return receiveBufferSize;
  }

  public Integer getClientTimeout() {
    return clientTimeout;
  }

  public Integer getLinger() {
    return linger;
  }

  public Integer getConnectionTimeout() {
    return connectionTimeout;
  }

  public boolean getKeepAlive() {
    return keepAlive;
  }

  public boolean getSendTcpNoDelay() {
    return sendTcpNoDelay;
  }

  public static class Builder {

    private final TcpClientSocketProperties product = new TcpClientSocketProperties();

    public TcpClientSocketProperties build() {
      return product;
    }
  }
}
