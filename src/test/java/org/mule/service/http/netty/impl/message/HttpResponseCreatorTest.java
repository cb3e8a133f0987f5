/*
 * Checks that HttpResponseCreator turns a Netty response head plus a body stream into an
 * HttpResponse. It keeps the status code and reason phrase, all header values in order, and a body
 * whose length comes from Content-Length.
 */
package org.mule.service.http.netty.impl.message;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

class HttpResponseCreatorTest {

  @Test
  void wholeResponseKeepsStatusHeadersAndBody() throws Exception {
    DefaultHttpResponse nettyResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CREATED);
    // Two X-Id values, which must both be kept and stay in order.
    nettyResponse.headers().add("Content-Type", "text/plain").add("Content-Length", "5").add("X-Id", "a").add("X-Id", "b");

    HttpResponse response = new HttpResponseCreator().create(nettyResponse, new ByteArrayInputStream("hello".getBytes(UTF_8)));

    assertEquals(201, response.getStatusCode());
    assertEquals("Created", response.getReasonPhrase());
    // Looked up in lower case, so header names must match case-insensitively.
    assertEquals("text/plain", response.getHeaderValue("content-type"));
    assertEquals(java.util.List.of("a", "b"), response.getHeaderValues("X-Id"));
    // The length 5 comes from the Content-Length header.
    assertEquals(5, response.getEntity().getBytesLength().getAsLong());
    assertEquals("hello", new String(response.getEntity().getBytes(), UTF_8));
  }
}
