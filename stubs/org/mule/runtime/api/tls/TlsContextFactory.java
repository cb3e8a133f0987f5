// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.api.tls;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Creates the TLS context configured by the host (key store, trust store, protocols and ciphers).
 */
public interface TlsContextFactory {

  SSLContext createSslContext() throws KeyManagementException, NoSuchAlgorithmException;

  boolean isTrustStoreConfigured();

  /**
   * @return the enabled protocols, or null when none are configured.
   */
  String[] getEnabledProtocols();

  /**
   * @return the enabled cipher suites, or null when none are configured.
   */
  String[] getEnabledCipherSuites();
}
