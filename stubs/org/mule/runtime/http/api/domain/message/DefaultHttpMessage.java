// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.domain.message;

import java.util.Collection;
import java.util.List;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;

/**
 * The message the builders build: headers kept under lower-case names, and an entity (empty when
 * none was given).
 */
public class DefaultHttpMessage implements HttpMessage {

  private final MultiMap<String, String> headers;
  private final HttpEntity entity;

  protected DefaultHttpMessage(MultiMap<String, String> headers, HttpEntity entity) {
    this.headers = headers;
    this.entity = entity == null ? new EmptyHttpEntity() : entity;
  }

  @Override
  public HttpEntity getEntity() {
    return entity;
  }

  @Override
  public Collection<String> getHeaderNames() {
    return headers.keySet();
  }

  @Override
  public String getHeaderValue(String headerName) {
    return headers.get(headerName.toLowerCase());
  }

  @Override
  public List<String> getHeaderValues(String headerName) {
    return headers.getAll(headerName.toLowerCase());
  }
}
