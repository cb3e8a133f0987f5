// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.server;

import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.Http1ProtocolConfig;
import org.mule.runtime.http.api.Http2ProtocolConfig;

/**
 * What a server is created from. Times are in milliseconds; -1 means no timeout.
 */
public class HttpServerConfiguration {

  private String name;
  private String host;
  private int port;
  private TlsContextFactory tlsContextFactory;
  private boolean usePersistentConnections = true;
  private int connectionIdleTimeout = 30000;
  private long readTimeout = -1;
  private long fullRequestTimeout = -1;
  private Http1ProtocolConfig http1Config = new Http1ProtocolConfig(true);
  private Http2ProtocolConfig http2Config = new Http2ProtocolConfig(false);

  public static Builder builder() {
    return new Builder();
  }

  public String getName() {
    return name;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public TlsContextFactory getTlsContextFactory() {
    return tlsContextFactory;
  }

  public boolean isUsePersistentConnections() {
    return usePersistentConnections;
  }

  public int getConnectionIdleTimeout() {
    return connectionIdleTimeout;
  }

  public long getReadTimeout() {
    return readTimeout;
  }

  public long getFullRequestTimeout() {
    return fullRequestTimeout;
  }

  public Http1ProtocolConfig getHttp1Config() {
    return http1Config;
  }

  public Http2ProtocolConfig getHttp2Config() {
    return http2Config;
  }

  public static class Builder {

    private final HttpServerConfiguration product = new HttpServerConfiguration();

    public Builder setName(String name) {
      product.name = name;
      return this;
    }

    public Builder setHost(String host) {
      product.host = host;
      return this;
    }

    public Builder setPort(int port) {
      product.port = port;
      return this;
    }

    public Builder setTlsContextFactory(TlsContextFactory tlsContextFactory) {
      product.tlsContextFactory = tlsContextFactory;
      return this;
    }

    public Builder setUsePersistentConnections(boolean usePersistentConnections) {
      product.usePersistentConnections = usePersistentConnections;
      return this;
    }

    public Builder setConnectionIdleTimeout(int connectionIdleTimeout) {
      product.connectionIdleTimeout = connectionIdleTimeout;
      return this;
    }

    public Builder setReadTimeout(long readTimeout) {
      product.readTimeout = readTimeout;
      return this;
    }

    public Builder setFullRequestTimeout(long fullRequestTimeout) {
      product.fullRequestTimeout = fullRequestTimeout;
      return this;
    }

    public Builder setHttp1Config(Http1ProtocolConfig http1Config) {
      product.http1Config = http1Config;
      return this;
    }

    public Builder setHttp2Config(Http2ProtocolConfig http2Config) {
      product.http2Config = http2Config;
      return this;
    }

    public HttpServerConfiguration build() {
      return product;
    }
  }
}
