// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.domain.entity.multipart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;

import org.mule.runtime.api.util.MultiMap;

/**
 * One part of a multipart entity: its name, optional file name, content type, headers and content.
 */
public class HttpPart {

  private final String name;
  private final String fileName;
  private final byte[] content;
  private final String contentType;
  private final MultiMap<String, String> headers = new MultiMap<>();

  public HttpPart(String name, String fileName, byte[] content, String contentType) {
    this.name = name;
    this.fileName = fileName;
    this.content = content;
    this.contentType = contentType;
  }

  public String getName() {
    return name;
  }

  public String getFileName() {
    return fileName;
  }

  public String getContentType() {
    return contentType;
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(content);
  }

  public int getSize() {
    return content.length;
  }

  public void addHeader(String name, String value) {
    headers.put(name.toLowerCase(), value);
  }

  public Collection<String> getHeaderNames() {
    return headers.keySet();
  }

  public String getHeader(String name) {
    return headers.get(name.toLowerCase());
  }
}
