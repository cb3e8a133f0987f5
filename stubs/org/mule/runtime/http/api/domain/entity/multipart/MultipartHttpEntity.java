// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.domain.entity.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.OptionalLong;

import org.mule.runtime.http.api.domain.entity.HttpEntity;

/**
 * An entity made of parts. Its content is only available through {@link #getParts()}.
 */
public class MultipartHttpEntity implements HttpEntity {

  private final Collection<HttpPart> parts;

  public MultipartHttpEntity(Collection<HttpPart> parts) {
    this.parts = parts;
  }

  public Collection<HttpPart> getParts() throws IOException {
    return parts;
  }

  @Override
  public boolean isStreaming() {
    return false;
  }

  @Override
  public boolean isComposed() {
    return true;
  }

  @Override
  public InputStream getContent() {
    throw new UnsupportedOperationException("Multipart content is read through its parts");
  }

  @Override
  public byte[] getBytes() {
    throw new UnsupportedOperationException("Multipart content is read through its parts");
  }

  @Override
  public OptionalLong getBytesLength() {
    return OptionalLong.empty();
  }
}
