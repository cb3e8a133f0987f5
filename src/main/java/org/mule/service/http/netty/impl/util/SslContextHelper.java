/*
 * Builds Netty SSL contexts for HTTP servers and clients by wrapping the JDK SSLContext that a
 * TlsContextFactory creates. Both entry points return null when no factory is given. Both reuse
 * the factory's enabled TLS protocols and cipher suites, and both derive ALPN settings from the
 * allowHttp1/allowHttp2 flags through one helper. The server requires client certificates only
 * when a trust store is configured, while the client always passes ClientAuth.NONE and turns JDK
 * security exceptions into an unchecked MuleRuntimeException.
 */
package org.mule.service.http.netty.impl.util;

import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.IdentityCipherSuiteFilter;
import io.netty.handler.ssl.JdkSslContext;
import io.netty.handler.ssl.SslContext;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.tls.TlsContextFactory;

public final class SslContextHelper {

  private SslContextHelper() {}

  public static SslContext sslContextForServer(TlsContextFactory tlsContextFactory, boolean allowHttp1, boolean allowHttp2)
      throws NoSuchAlgorithmException, KeyManagementException {
    if (tlsContextFactory == null) {
      return null;
    }

    ClientAuth clientAuth;
    // A configured trust store is the only signal for mutual TLS, so without one the handshake
    // never asks the peer for a certificate.
    if (tlsContextFactory.isTrustStoreConfigured()) {
      clientAuth = ClientAuth.REQUIRE;
    } else {
      clientAuth = ClientAuth.NONE;
    }

    final ApplicationProtocolConfig applicationProtocolConfig;
    // ALPN is set up only when HTTP/2 is allowed, which keeps getProtocols from ever returning an
    // empty list on the server path.
    if (allowHttp2) {
      applicationProtocolConfig = new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.ALPN,
                                                                ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                                                                ApplicationProtocolConfig.SelectedListenerFailureBehavior.FATAL_ALERT,
                                                                getProtocols(allowHttp1, allowHttp2));
    } else {
      applicationProtocolConfig = ApplicationProtocolConfig.DISABLED;
    }

    // The first false marks server mode and the last false turns off startTls.
    return new JdkSslContext(tlsContextFactory.createSslContext(), false, getCiphers(tlsContextFactory),
                             IdentityCipherSuiteFilter.INSTANCE_DEFAULTING_TO_SUPPORTED_CIPHERS, applicationProtocolConfig,
                             clientAuth, tlsContextFactory.getEnabledProtocols(), false);
  }

  /**
   * List order is preference order, with h2 ahead of http/1.1: (true, true) gives [h2, http/1.1],
   * and (false, false) gives an empty list.
   */
  private static List<String> getProtocols(boolean allowHttp1, boolean allowHttp2) {
    if (allowHttp1 && allowHttp2) {
      return List.of("h2", "http/1.1");
    } else if (allowHttp1) {
      return List.of("http/1.1");
    } else if (allowHttp2) {
      return List.of("h2");
    } else {
      return List.of();
    }
  }

  public static SslContext sslContextForClient(TlsContextFactory tlsContextFactory, boolean allowHttp1, boolean allowHttp2) {
    if (tlsContextFactory == null) {
      return null;
    }

    try {
      return new JdkSslContext(tlsContextFactory.createSslContext(), true, getCiphers(tlsContextFactory),
                               IdentityCipherSuiteFilter.INSTANCE_DEFAULTING_TO_SUPPORTED_CIPHERS,
                               // Netty refuses an empty ALPN list: with neither protocol allowed, none is
                               // advertised, and the client itself reports the choice when it starts.
                               !allowHttp1 && !allowHttp2 ? ApplicationProtocolConfig.DISABLED :
                               new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.ALPN,
                                                             ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                                                             ApplicationProtocolConfig.SelectedListenerFailureBehavior.FATAL_ALERT,
                                                             getProtocols(allowHttp1,
                                                                          allowHttp2)),
                               ClientAuth.NONE, tlsContextFactory.getEnabledProtocols(), false);
    } catch (KeyManagementException | NoSuchAlgorithmException e) {
      // Wrapping the exception means client callers need not declare the checked security
      // exceptions that the server method throws.
      throw new MuleRuntimeException(e);
    }
  }

  /**
   * A null factory or cipher array yields null, which the defaulting identity filter replaces with
   * the JDK's supported suites. Otherwise the array is wrapped as a list view without copying.
   */
  private static Iterable<String> getCiphers(TlsContextFactory tlsContextFactory) {
    if (tlsContextFactory == null) {
      return null;
    }

    String[] enabledCipherSuites = tlsContextFactory.getEnabledCipherSuites();
    if (enabledCipherSuites == null) {
      return null;
    }

    return Arrays.asList(enabledCipherSuites);
  }
}
