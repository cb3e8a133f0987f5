package org.mule.service.http.netty.impl.client;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mule.runtime.api.config.MuleRuntimeFeature.FILTER_SENSITIVE_HEADERS_ON_REDIRECT;
import static org.mule.service.http.netty.impl.client.Peers.reply;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

class RedirectTest extends ClientJobs {

  private int port;

  /**
   * /N redirects with 302 to /N-1; /cross to localhost; /0 answers how it was asked.
   */
  private String server() throws Exception {
    port = server(b -> b, (context, callback) -> {
      HttpRequest request = context.getRequest();
      // Drops the leading slash: "/5" becomes "5", which counts the redirects still to come.
      String path = request.getPath().substring(1);
      try {
        String body = new String(request.getEntity().getBytes(), ISO_8859_1);
        // Same-host hops use a relative Location, for example "/4" from "/5". Only /cross changes
        // host.
        String location = path.equals("cross") ? "http://localhost:" + port + "/0" : "/" + (Integer.parseInt(path) - 1);
        // The values are joined by string concatenation, so a missing header shows up as "null"
        // and an empty body leaves two spaces.
        reply(callback, path.equals("0")
            ? HttpResponse.builder().addHeader("X-Seen", request.getMethod() + " " + body + " "
                + request.getHeaderValue("Authorization") + " " + request.getHeaderValue("Cookie")).build()
            : HttpResponse.builder().statusCode(302).addHeader("Location", location).build());
      } catch (IOException e) {
        reply(callback, 500, e.toString());
      }
    });
    return "http://127.0.0.1:" + port;
  }

  private String seen(HttpClient client, String uri, String method) throws Exception {
    // Every request carries a body and both sensitive headers, so the echo shows which of them
    // survived.
    return client.send(HttpRequest.builder().method(method).uri(uri).addHeader("Authorization", "secret")
        .addHeader("Cookie", "c=1").entity(new ByteArrayHttpEntity("data".getBytes(ISO_8859_1))).build(), OPTIONS)
        .getHeaderValue("X-Seen");
  }

  @Test
  void followsUpToFiveRedirects() throws Exception {
    String base = server();
    NettyHttpClient client = client(b -> b);
    // /5 goes to /4, /3, /2, /1 and /0, which is five redirects and ends with 200.
    assertEquals(200, get(client, base + "/5", OPTIONS).getStatusCode());
    assertEquals(302, get(client, base + "/1", HttpRequestOptions.builder().followsRedirect(false).build()).getStatusCode());
    // /6 needs a sixth redirect, so the send fails with an IOException whose cause is
    // MaxRedirectException.
    IOException error = assertThrows(IOException.class, () -> client.send(HttpRequest.builder().uri(base + "/6").build(), OPTIONS));
    assertInstanceOf(MaxRedirectException.class, error.getCause());
  }

  @Test
  void postRedirectedWith302IsFollowedWithGetWithoutBody() throws Exception {
    String base = server();
    NettyHttpClient client = client(b -> b);
    // After a 302 the POST turns into a GET and its body is dropped, which gives the double space;
    // the headers are kept.
    assertEquals("GET  secret c=1", seen(client, base + "/1", "POST"));
    // A PUT keeps its method and its body.
    assertEquals("PUT data secret c=1", seen(client, base + "/1", "PUT"));
  }

  @Test
  void sensitiveHeadersAreFilteredOnlyForAnotherHostWhenTheHostTurnsItOn() throws Exception {
    String base = server();
    HttpClientConfiguration configuration = HttpClientConfiguration.builder().setName("redirect").build();
    // The predicate turns on only the sensitive-header filtering feature.
    HttpClient filtering = serviceClient(f -> f == FILTER_SENSITIVE_HEADERS_ON_REDIRECT, configuration);
    // With the feature on, the hop to another host loses Authorization and Cookie.
    assertEquals("PUT data null null", seen(filtering, base + "/cross", "PUT"));
    assertEquals("PUT data secret c=1", seen(serviceClient(f -> false, configuration), base + "/cross", "PUT"));
    assertEquals("PUT data secret c=1", seen(filtering, base + "/1", "PUT"));
  }
}
