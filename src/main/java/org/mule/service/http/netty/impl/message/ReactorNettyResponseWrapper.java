/*
 * Puts two roles in one object. Metadata and entity reads go to a response built once in the
 * constructor. Feedable calls go to the supplied feedable, so network code can keep pushing the
 * body into the same object the caller holds.
 */
package org.mule.service.http.netty.impl.message;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.netty.impl.message.content.Feedable;
import org.mule.service.http.netty.impl.util.HttpResponseCreatorUtils;

import reactor.netty.http.client.HttpClientResponse;

/**
 * A response made from the status and headers of a received {@link HttpClientResponse}, whose body is fed through the given
 * {@link Feedable} as it arrives.
 */
public class ReactorNettyResponseWrapper implements HttpResponse, Feedable {

  /**
   * Built from the received response's status and headers plus the given entity, and never
   * rebuilt.
   */
  private final HttpResponse response;
  private final Feedable feedable;

  public ReactorNettyResponseWrapper(HttpClientResponse response, HttpEntity entity, Feedable feedable) {
    // The entity is attached as given and is not tied to the feedable here; any link between the
    // two is up to the caller.
    this.response = HttpResponseCreatorUtils.buildResponseHeaders(response).entity(entity).build();
    this.feedable = feedable;
  }

  @Override
  public int getStatusCode() {
    return response.getStatusCode();
  }

  @Override
  public String getReasonPhrase() {
    return response.getReasonPhrase();
  }

  @Override
  public HttpEntity getEntity() {
    return response.getEntity();
  }

  @Override
  public Collection<String> getHeaderNames() {
    return response.getHeaderNames();
  }

  @Override
  public String getHeaderValue(String headerName) {
    return response.getHeaderValue(headerName);
  }

  @Override
  public List<String> getHeaderValues(String headerName) {
    return response.getHeaderValues(headerName);
  }

  /**
   * Each Feedable method forwards unchanged, including an IOException from feed, so completion and
   * failure behave exactly as the delegate's do.
   */
  @Override
  public void feed(ByteBuffer data) throws IOException {
    feedable.feed(data);
  }

  @Override
  public void error(Exception exception) {
    feedable.error(exception);
  }

  @Override
  public void complete() {
    feedable.complete();
  }

  @Override
  public void completeWithTrailers(MultiMap<String, String> trailers) {
    feedable.completeWithTrailers(trailers);
  }
}
