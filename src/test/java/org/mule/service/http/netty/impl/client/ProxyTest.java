/*
 * Tests how the client reaches targets through HTTP and SOCKS5 proxies. Every test shares one HTTP
 * proxy peer that records each request head. It answers plain requests itself and tunnels CONNECT
 * to a loopback port. Targets are servers from the inherited server helper. Their port is kept in
 * a field that the proxy also reads when it builds a redirect.
 */
package org.mule.service.http.netty.impl.client;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.service.http.netty.impl.client.Peers.readHead;
import static org.mule.service.http.netty.impl.client.Peers.reply;
import static org.mule.service.http.netty.impl.util.SslContextHelper.sslContextForClient;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.client.proxy.ProxyConfig.SocksProxyConfig;
import org.mule.service.http.netty.impl.TestTlsContextFactory;

class ProxyTest extends ClientJobs {

  /**
   * Request heads an HTTP proxy got: it tunnels CONNECT to 127.0.0.1 and answers any other request itself (/away with a
   * redirect to the target).
   */
  private final List<String> proxied = new CopyOnWriteArrayList<>();
  /**
   * This initializer refers to port but only reads it when a request comes in, and by then
   * target() has set it.
   */
  private final int proxyPort = closing(Peers.listen(socket -> {
    String head = readHead(socket.getInputStream());
    proxied.add(head);
    if (!head.startsWith("CONNECT")) {
      Peers.respond(socket, head.contains("/away") ? "302 Found\r\nLocation: http://localhost:" + this.port + "/" : "200 OK",
          "proxied");
      return;
    }
    socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
    // For "CONNECT localhost:8443 HTTP/1.1..." the split on colon or space gives "CONNECT",
    // "localhost", "8443", ..., so index 2 is the port. The host is ignored and the tunnel always
    // goes to loopback.
    tunnel(socket, Integer.parseInt(head.split("[: ]")[2]));
  })).getLocalPort();
  private int port;

  ProxyTest() throws Exception {}

  private static void tunnel(Socket socket, int port) throws Exception {
    try (Socket target = new Socket(InetAddress.getLoopbackAddress(), port)) {
      Peers.pipe(socket, target);
    }
  }

  private String target(TlsContextFactory tls) throws Exception {
    port = server(b -> b.setTlsContextFactory(tls), (context, callback) -> reply(callback, 200, "direct"));
    return (tls != null ? "https" : "http") + "://localhost:" + port + "/";
  }

  private ProxyConfig proxy(String user, String nonProxyHosts) {
    // The user is passed as both user name and password, and null turns authentication off.
    return new ProxyConfig("127.0.0.1", proxyPort, user, user, nonProxyHosts);
  }

  @Test
  void plainHttpTargetGoesInAbsoluteFormWithProxyAuthorization() throws Exception {
    // Port 1 is never dialled, because the proxy answers the request itself.
    assertEquals("proxied", body(get(client(b -> b.withProxyConfig(proxy("u", null))), "http://localhost:1/p?q=1", OPTIONS)));
    assertTrue(proxied.get(0).startsWith("GET http://localhost:1/p?q=1 HTTP/1.1\r\n"), proxied.get(0));
    // The expected value is the Basic credentials for user "u" with password "u".
    assertEquals("Basic dTp1", Peers.header(proxied.get(0), "Proxy-Authorization"));
  }

  @Test
  void httpsTargetGoesThroughAConnectTunnel() throws Exception {
    TlsContextFactory tls = new TestTlsContextFactory(false);
    String uri = target(tls);
    // The client is pointed at the proxy even for TLS, so the only way to get "direct" is through
    // the tunnel.
    NettyHttpClient client = client(b -> b.withSslContext(sslContextForClient(tls, true, false)).withProxyConfig(proxy(null, null)));
    assertEquals("direct", body(get(client, uri, OPTIONS)));
    assertTrue(proxied.get(0).startsWith("CONNECT localhost:" + port + " "), proxied.get(0));
  }

  @Test
  void socks5ProxyCarriesTheConnection() throws Exception {
    List<String> destinations = new CopyOnWriteArrayList<>();
    int socksPort = closing(Peers.listen(socket -> {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      // Reads the method count, then skips that many method bytes.
      in.readNBytes(in.readNBytes(2)[1]);
      socket.getOutputStream().write(new byte[] {5, 0});
      // VER CMD RSV ATYP, the address (a domain name after its length) and the port
      byte[] request = in.readNBytes(4);
      // Address type 3 has a length byte before the name. Any other type is read as 4 bytes, which
      // fits an IPv4 address only.
      destinations.add(new String(in.readNBytes(request[3] == 3 ? in.read() : 4), ISO_8859_1));
      int targetPort = in.readUnsignedShort();
      // A fixed success reply is sent before tunnelling, because the client waits for it.
      socket.getOutputStream().write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
      tunnel(socket, targetPort);
    })).getLocalPort();
    String uri = target(null);
    SocksProxyConfig socks = new SocksProxyConfig("127.0.0.1", socksPort, null, null, null, 5);
    assertEquals("direct", body(get(client(b -> b.withProxyConfig(socks)), uri, OPTIONS)));
    // The proxy receives the host name, so the client did not resolve it first.
    assertEquals(List.of("localhost"), destinations);
  }

  @Test
  void nonProxyHostGoesDirectAndARequestProxyOverridesTheClients() throws Exception {
    String uri = target(null);
    // localhost is listed as a non-proxy host, so the first request skips the proxy and the
    // proxied list stays empty.
    NettyHttpClient client = client(b -> b.withProxyConfig(proxy(null, "localhost")));
    assertEquals("direct", body(get(client, uri, OPTIONS)));
    assertTrue(proxied.isEmpty());
    assertEquals("proxied", body(get(client, uri, HttpRequestOptions.builder().proxyConfig(proxy(null, null)).build())));
    assertEquals("direct", body(get(client, "http://127.0.0.1:1/away", OPTIONS)));
  }
}
