/*
 * Checks the Netty SslContext that sslContextForServer builds from a TlsContextFactory and two
 * flags. Its ALPN list follows the second flag, and client certificates are required only when the
 * factory reports a trust store.
 */
package org.mule.service.http.netty.impl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.ssl.SslContext;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.mule.service.http.netty.impl.TestTlsContextFactory;

class SslContextHelperTest {

  @Test
  void serverContextOffersAlpnProtocolsAndAsksForClientCertificates() throws Exception {
    // With both flags true, the server offers h2 first and then http/1.1, so an ALPN client that
    // offers both gets h2.
    SslContext both = SslContextHelper.sslContextForServer(new TestTlsContextFactory(false), true, true);
    assertTrue(both.isServer());
    assertEquals(List.of("h2", "http/1.1"), both.applicationProtocolNegotiator().protocols());
    // TestTlsContextFactory(false) has no trust store, so engines do not require client
    // certificates.
    assertFalse(both.newEngine(ByteBufAllocator.DEFAULT).getNeedClientAuth());

    SslContext http1Only = SslContextHelper.sslContextForServer(new TestTlsContextFactory(false), true, false);
    // With the second flag false, the list is empty. No protocol is offered, and clients stay on
    // HTTP/1.1.
    assertEquals(List.of(), http1Only.applicationProtocolNegotiator().protocols());

    SslContext withTrustStore = SslContextHelper.sslContextForServer(new TestTlsContextFactory(true), true, true);
    // A factory with a trust store makes every new engine require a client certificate.
    assertTrue(withTrustStore.newEngine(ByteBufAllocator.DEFAULT).getNeedClientAuth());
  }
}
