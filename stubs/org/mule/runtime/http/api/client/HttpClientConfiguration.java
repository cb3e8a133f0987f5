// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.client;

import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.Http1ProtocolConfig;
import org.mule.runtime.http.api.Http2ProtocolConfig;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.tcp.TcpClientSocketProperties;

/**
 * What a client is created from. The idle timeout is in milliseconds; -1 as buffer size means the default; a null
 * decompression flag means the system default.
 */
public class HttpClientConfiguration {

  private String name;
  private TlsContextFactory tlsContextFactory;
  private ProxyConfig proxyConfig;
  private TcpClientSocketProperties clientSocketProperties = TcpClientSocketProperties.builder().build();
  private int maxConnections = -1;
  private boolean usePersistentConnections = true;
  private int connectionIdleTimeout = 30000;
  private boolean streaming;
  private int responseBufferSize = -1;
  private Http1ProtocolConfig http1Config = new Http1ProtocolConfig(true);
  private Http2ProtocolConfig http2Config = new Http2ProtocolConfig(false);
  private Boolean decompress;

  public static Builder builder() {
    return new Builder();
  }

  public String getName() {
    return name;
  }

  public TlsContextFactory getTlsContextFactory() {
    return tlsContextFactory;
  }

  public ProxyConfig getProxyConfig() {
    return proxyConfig;
  }

  public TcpClientSocketProperties getClientSocketProperties() {
    return clientSocketProperties;
  }

  public int getMaxConnections() {
    return maxConnections;
  }

  public boolean isUsePersistentConnections() {
    return usePersistentConnections;
  }

  public int getConnectionIdleTimeout() {
    return connectionIdleTimeout;
  }

  public boolean isStreaming() {
    return streaming;
  }

  public int getResponseBufferSize() {
    return responseBufferSize;
  }

  public Http1ProtocolConfig getHttp1Config() {
    return http1Config;
  }

  public Http2ProtocolConfig getHttp2Config() {
    return http2Config;
  }

  public Boolean isDecompress() {
    return decompress;
  }

  public static class Builder {

    private final HttpClientConfiguration product = new HttpClientConfiguration();

    public Builder setName(String name) {
      product.name = name;
      return this;
    }

    public Builder setTlsContextFactory(TlsContextFactory tlsContextFactory) {
      product.tlsContextFactory = tlsContextFactory;
      return this;
    }

    public Builder setProxyConfig(ProxyConfig proxyConfig) {
      product.proxyConfig = proxyConfig;
      return this;
    }

    public Builder setClientSocketProperties(TcpClientSocketProperties clientSocketProperties) {
      product.clientSocketProperties = clientSocketProperties;
      return this;
    }

    public Builder setMaxConnections(int maxConnections) {
      product.maxConnections = maxConnections;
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

    public Builder setStreaming(boolean streaming) {
      product.streaming = streaming;
      return this;
    }

    public Builder setResponseBufferSize(int responseBufferSize) {
      product.responseBufferSize = responseBufferSize;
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

    public Builder setDecompress(Boolean decompress) {
      product.decompress = decompress;
      return this;
    }

    public HttpClientConfiguration build() {
      return product;
    }
  }
}
