// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.domain.entity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.OptionalLong;

public class ByteArrayHttpEntity implements HttpEntity {

  private final byte[] content;

  public ByteArrayHttpEntity(byte[] content) {
    this.content = content;
  }

  @Override
  public boolean isStreaming() {
    return false;
  }

  @Override
  public InputStream getContent() {
    return new ByteArrayInputStream(content);
  }

  @Override
  public byte[] getBytes() {
    return content;
  }

  @Override
  public OptionalLong getBytesLength() {
    return OptionalLong.of(content.length);
  }
}
