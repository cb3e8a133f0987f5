// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.domain.message.response;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.DefaultHttpMessage;

public class HttpResponseBuilder {

  private final MultiMap<String, String> headers = new MultiMap<>();
  private int statusCode = 200;
  private String reasonPhrase = "";
  private HttpEntity entity;

  HttpResponseBuilder() {}

  public HttpResponseBuilder statusCode(int statusCode) {
    this.statusCode = statusCode;
    return this;
  }

  public HttpResponseBuilder reasonPhrase(String reasonPhrase) {
    this.reasonPhrase = reasonPhrase;
    return this;
  }

  public HttpResponseBuilder addHeader(String name, String value) {
    headers.put(name.toLowerCase(), value);
    return this;
  }

  public HttpResponseBuilder entity(HttpEntity entity) {
    this.entity = entity;
    return this;
  }

  public HttpResponse build() {
    return new BuiltResponse(headers, entity, statusCode, reasonPhrase);
  }

  private static final class BuiltResponse extends DefaultHttpMessage implements HttpResponse {

    private final int statusCode;
    private final String reasonPhrase;

    private BuiltResponse(MultiMap<String, String> headers, HttpEntity entity, int statusCode, String reasonPhrase) {
      super(headers, entity);
      this.statusCode = statusCode;
      this.reasonPhrase = reasonPhrase;
    }

    @Override
    public int getStatusCode() {
      return statusCode;
    }

    @Override
    public String getReasonPhrase() {
      return reasonPhrase;
    }
  }
}
