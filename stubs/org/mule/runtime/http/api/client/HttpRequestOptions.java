// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.client;

import java.util.Optional;

import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;

/**
 * How one request is sent: its response timeout in milliseconds, whether redirects are followed, its authentication and
 * proxy.
 */
public class HttpRequestOptions {

  private int responseTimeout = 60000;
  private boolean followsRedirect = true;
  private boolean sendBodyAlways;
  private HttpAuthentication authentication;
  private ProxyConfig proxyConfig;

  public static Builder builder() {
    return new Builder();
  }

  public int getResponseTimeout() {
    return responseTimeout;
  }

  public boolean isFollowsRedirect() {
    return followsRedirect;
  }

  /**
   * @return whether the body is sent again when a redirect would otherwise drop it.
   */
  public boolean shouldSendBodyAlways() {
    return sendBodyAlways;
  }

  public Optional<HttpAuthentication> getAuthentication() {
    return Optional.ofNullable(authentication);
  }

  public Optional<ProxyConfig> getProxyConfig() {
    return Optional.ofNullable(proxyConfig);
  }

  public static class Builder {

    private final HttpRequestOptions product = new HttpRequestOptions();

    public Builder responseTimeout(int responseTimeout) {
      product.responseTimeout = responseTimeout;
      return this;
    }

    public Builder followsRedirect(boolean followsRedirect) {
      product.followsRedirect = followsRedirect;
      return this;
    }

    public Builder sendBodyAlways(boolean sendBodyAlways) {
      product.sendBodyAlways = sendBodyAlways;
      return this;
    }

    public Builder authentication(HttpAuthentication authentication) {
      product.authentication = authentication;
      return this;
    }

    public Builder proxyConfig(ProxyConfig proxyConfig) {
      product.proxyConfig = proxyConfig;
      return this;
    }

    public HttpRequestOptions build() {
      return product;
    }
  }
}
