/*
 * Gives tests a TLS context loaded afresh from a classpath key store on every call, and lets each
 * test choose what isTrustStoreConfigured reports.
 */
package org.mule.service.http.netty.impl;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.mule.runtime.api.tls.TlsContextFactory;

/**
 * A TLS configuration for tests: the key store tls/keystore.p12 (CN=localhost, 127.0.0.1) is both the key store and the
 * trust store, so clients made with it trust servers made with it.
 */
public class TestTlsContextFactory implements TlsContextFactory {

  private static final char[] PASSWORD = "changeit".toCharArray();
  /**
   * Only reported through isTrustStoreConfigured; createSslContext builds trust managers from the
   * store either way.
   */
  private final boolean trustStoreConfigured;

  public TestTlsContextFactory(boolean trustStoreConfigured) {
    this.trustStoreConfigured = trustStoreConfigured;
  }

  @Override
  public SSLContext createSslContext() {
    try (InputStream keyStoreFile = getClass().getResourceAsStream("/tls/keystore.p12")) {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(keyStoreFile, PASSWORD);
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // The same password opens both the store and its private key.
      keyManagers.init(keyStore, PASSWORD);
      TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagers.init(keyStore);
      SSLContext sslContext = SSLContext.getInstance("TLS");
      // A null SecureRandom lets the JDK choose its default source.
      sslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
      return sslContext;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean isTrustStoreConfigured() {
    return trustStoreConfigured;
  }

  @Override
  public String[] getEnabledProtocols() {
    return null;
  }

  @Override
  public String[] getEnabledCipherSuites() {
    return null;
  }
}
