// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.domain.message;

import java.util.Collection;
import java.util.List;

import org.mule.runtime.http.api.domain.entity.HttpEntity;

/**
 * What requests and responses share: headers, whose names match ignoring case, and an entity.
 */
public interface HttpMessage {

  HttpEntity getEntity();

  /**
   * @return the header names, in lower case.
   */
  Collection<String> getHeaderNames();

  /**
   * @return the first value of the header, or null.
   */
  String getHeaderValue(String headerName);

  List<String> getHeaderValues(String headerName);
}
