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

    public Builder sendBufferSize(Integer sendBufferSize) {
      product.sendBufferSize = sendBufferSize;
      return this;
    }

    public Builder receiveBufferSize(Integer receiveBufferSize) {
      product.receiveBufferSize = receiveBufferSize;
      return this;
    }

    public Builder clientTimeout(Integer clientTimeout) {
      product.clientTimeout = clientTimeout;
      return this;
    }

    public Builder linger(Integer linger) {
      product.linger = linger;
      return this;
    }

    public Builder connectionTimeout(Integer connectionTimeout) {
      product.connectionTimeout = connectionTimeout;
      return this;
    }

    public Builder keepAlive(boolean keepAlive) {
      product.keepAlive = keepAlive;
      return this;
    }

    public Builder sendTcpNoDelay(boolean sendTcpNoDelay) {
      product.sendTcpNoDelay = sendTcpNoDelay;
      return this;
    }

    public TcpClientSocketProperties build() {
      return product;
    }
  }
}
