// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.domain.message.request;

import java.net.URI;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.DefaultHttpMessage;

public class HttpRequestBuilder {

  private final MultiMap<String, String> headers = new MultiMap<>();
  private MultiMap<String, String> queryParams = new MultiMap<>();
  private String method = "GET";
  private URI uri;
  private HttpEntity entity;

  HttpRequestBuilder() {}

  public HttpRequestBuilder method(String method) {
    this.method = method;
    return this;
  }

  public HttpRequestBuilder uri(String uri) {
    return uri(URI.create(uri));
  }

  public HttpRequestBuilder uri(URI uri) {
    this.uri = uri;
    return this;
  }

  public HttpRequestBuilder queryParams(MultiMap<String, String> queryParams) {
    this.queryParams = queryParams;
    return this;
  }

  public HttpRequestBuilder addHeader(String name, String value) {
    headers.put(name.toLowerCase(), value);
    return this;
  }

  public HttpRequestBuilder entity(HttpEntity entity) {
    this.entity = entity;
    return this;
  }

  /**
   * This stub's build() takes a missing URI without complaint, so the built request's getPath then
   * throws a NullPointerException; the library's builder refuses to build a request without a URI.
   */
  public HttpRequest build() {
    return new BuiltRequest(headers, entity, method, uri, queryParams);
  }

  private static final class BuiltRequest extends DefaultHttpMessage implements HttpRequest {

    private final String method;
    private final URI uri;
    private final MultiMap<String, String> queryParams;

    private BuiltRequest(MultiMap<String, String> headers, HttpEntity entity, String method, URI uri,
                         MultiMap<String, String> queryParams) {
      super(headers, entity);
      this.method = method;
      this.uri = uri;
      this.queryParams = queryParams;
    }

    @Override
    public String getMethod() {
      return method;
    }

    @Override
    public URI getUri() {
      return uri;
    }

    @Override
    public String getPath() {
      return uri.getPath();
    }

    @Override
    public MultiMap<String, String> getQueryParams() {
      return queryParams;
    }
  }
}
