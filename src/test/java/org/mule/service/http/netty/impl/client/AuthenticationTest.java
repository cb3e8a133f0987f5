/*
 * Checks the client's Basic, Digest and NTLM authentication against peers that verify the
 * credentials themselves. A project server issues the Basic and Digest challenges, and a raw
 * socket peer plays the NTLM handshake. Each test counts or records what the peer saw, so it
 * proves how many round trips were made and what each one carried, not only the final status.
 */
package org.mule.service.http.netty.impl.client;

import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mule.runtime.api.config.MuleRuntimeFeature.NTLM_AVOID_SEND_PAYLOAD_ON_TYPE_1;
import static org.mule.runtime.http.api.client.auth.HttpAuthenticationType.BASIC;
import static org.mule.runtime.http.api.client.auth.HttpAuthenticationType.DIGEST;
import static org.mule.runtime.http.api.client.auth.HttpAuthenticationType.NTLM;
import static org.mule.service.http.netty.impl.client.Peers.header;
import static org.mule.service.http.netty.impl.client.Peers.readBody;
import static org.mule.service.http.netty.impl.client.Peers.readHead;
import static org.mule.service.http.netty.impl.client.Peers.reply;
import static org.mule.service.http.netty.impl.client.Peers.respond;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.client.auth.HttpAuthenticationType;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;

class AuthenticationTest extends ClientJobs {

  // A minimal NTLM type 2 message: no target, flags UNICODE | NTLM, and the server's 8-byte challenge.
  private static final String TYPE_2 = Base64.getEncoder().encodeToString(ByteBuffer.allocate(32).order(LITTLE_ENDIAN)
      .put("NTLMSSP\0".getBytes(ISO_8859_1)).putInt(2).putLong(0).putInt(0x201).putLong(0x0123456789abcdefL).array());

  private String server(RequestHandler handler) throws Exception {
    // Returns the base URL, with no trailing slash, of a server that routes every path to the
    // handler.
    return "http://127.0.0.1:" + server(b -> b, handler);
  }

  private static HttpRequestOptions auth(HttpAuthenticationType type, boolean preemptive) {
    // Every request uses the same user, password, domain and workstation; preemptive decides
    // whether credentials go out before any challenge.
    return HttpRequestOptions.builder().authentication(new HttpAuthentication(type, "user", "pass", preemptive, "DOM", "WS"))
        .build();
  }

  private static void challenge(HttpResponseReadyCallback callback, String value) {
    reply(callback, HttpResponse.builder().statusCode(401).addHeader("WWW-Authenticate", value).build());
  }

  @Test
  void basicGoesPreemptivelyOrOnTheChallenge() throws Exception {
    AtomicInteger requests = new AtomicInteger();
    String url = server((context, callback) -> {
      requests.incrementAndGet();
      // Any other Authorization value, or none, gets a 401 Basic challenge, so only the exact
      // expected header ends the exchange.
      if ("Basic dXNlcjpwYXNz".equals(context.getRequest().getHeaderValue("Authorization"))) {
        reply(callback, 200, "");
      } else {
        challenge(callback, "Basic realm=\"r\"");
      }
    });
    NettyHttpClient client = client(b -> b);
    for (boolean preemptive : new boolean[] {true, false}) {
      requests.set(0);
      assertEquals(200, get(client, url, auth(BASIC, preemptive)).getStatusCode());
      // Preemptive sends credentials on the first request, giving one hit; otherwise the first
      // request is challenged and retried, giving two.
      assertEquals(preemptive ? 1 : 2, requests.get());
    }
  }

  @Test
  void digestAnswersTheChallengeAndAnUnanswerableOneEndsInAnError() throws Exception {
    // With one connection only, the third request can succeed only if the failed second one
    // released it.
    NettyHttpClient client = client(b -> b.withMaxConnections(1));
    String url = server((context, callback) -> {
      String authorization = context.getRequest().getHeaderValue("Authorization");
      if (authorization == null) {
        // the engine can't answer a challenge without realm
        challenge(callback, context.getRequest().getPath().equals("/bad") ? "Digest nonce=\"n\""
            : "Digest realm=\"r\", nonce=\"n\", qop=\"auth\"");
        return;
      }
      Map<String, String> p = new HashMap<>();
      // Splits the header into name and value pairs, quoted or not. A value ends at a quote or a
      // comma, so realm="r" and an unquoted nc both land in the map.
      Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)").matcher(authorization);
      while (m.find()) {
        p.put(m.group(1), m.group(2));
      }
      // The qop=auth response of the standard Digest scheme: MD5 over HA1, nonce, nc, cnonce, qop
      // and HA2, where HA2 covers the method and the uri the client sent.
      String expected = md5(md5("user:r:pass") + ":n:" + p.get("nc") + ":" + p.get("cnonce") + ":auth:"
          + md5(context.getRequest().getMethod() + ":" + p.get("uri")));
      // A correct digest over another uri still gets 403, so the client must sign the path
      // together with its query string.
      reply(callback, expected.equals(p.get("response")) && p.get("uri").equals("/a?q=1") ? 200 : 403, "");
    });
    assertEquals(200, get(client, url + "/a?q=1", auth(DIGEST, false)).getStatusCode());
    // The challenge to /bad has no realm, so the client cannot answer it and the future fails
    // instead of yielding the 401.
    assertThrows(ExecutionException.class, () -> get(client, url + "/bad", auth(DIGEST, false)));
    // the failed request's connection is not kept from the next one
    assertEquals(200, get(client, url + "/a?q=1", auth(DIGEST, false)).getStatusCode());
  }

  @Test
  void ntlmSendsItsMessagesOnOneConnectionAndTheBodyOnlyWithType3WhenAsked() throws Exception {
    for (boolean avoidPayloadOnType1 : new boolean[] {false, true}) {
      List<String> seen = new CopyOnWriteArrayList<>();
      // The handler serves both requests on one accepted socket, so the handshake passes only if
      // the type 1 and type 3 messages share a connection.
      int port = closing(Peers.listen(socket -> {
        InputStream in = socket.getInputStream();
        // The first reply offers Negotiate and NTLM with the type 2 message; the second reply
        // accepts.
        for (String status : new String[] {"401 Unauthorized\r\nWWW-Authenticate: Negotiate\r\nWWW-Authenticate: NTLM " + TYPE_2, "200 OK"}) {
          String head = readHead(in);
          // substring(5) drops the "NTLM " prefix. Byte 8 of the decoded message, just past the
          // 8-byte signature, is its type, and it is recorded with the body that came with it.
          seen.add(Base64.getDecoder().decode(header(head, "Authorization").substring(5))[8] + ":" + readBody(in, head));
          respond(socket, status, "");
        }
      })).getLocalPort();
      // The feature flag is on only in the second round, the one in which the type 1 request must
      // carry no body.
      HttpClient client = serviceClient(f -> avoidPayloadOnType1 && f == NTLM_AVOID_SEND_PAYLOAD_ON_TYPE_1,
                                        HttpClientConfiguration.builder().setName("ntlm").build());
      HttpRequest post = HttpRequest.builder().method("POST").uri("http://127.0.0.1:" + port + "/")
          .entity(new ByteArrayHttpEntity("payload".getBytes(ISO_8859_1))).build();
      assertEquals(200, client.sendAsync(post, auth(NTLM, false)).get(10, SECONDS).getStatusCode());
      // Type 3 always carries the payload; type 1 carries it only while the flag is off.
      assertEquals(List.of("1:" + (avoidPayloadOnType1 ? "" : "payload"), "3:payload"), seen);
    }
  }

  private static String md5(String text) {
    try {
      // ISO-8859-1 maps each char to exactly one byte before hashing.
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(ISO_8859_1)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
