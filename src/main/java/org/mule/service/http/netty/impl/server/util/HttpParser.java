/*
 * Parses a multipart body by reading it whole and decoding it as ISO-8859-1, which maps each byte
 * to one char, so part contents get their exact bytes back when encoded again. Parts are cut
 * between successive CRLF-preceded delimiters, and each one's headers and content are split at its
 * first blank line. Writing goes the other way: it takes or makes a boundary, reports the
 * resulting content type, then builds the whole body in memory part by part.
 */
package org.mule.service.http.netty.impl.server.util;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.entity.multipart.HttpPart;
import org.mule.runtime.http.api.domain.entity.multipart.MultipartHttpEntity;

/**
 * Reads and writes multipart content (RFC 2046).
 */
public final class HttpParser {

  private static final String BOUNDARY_PARAMETER = "boundary=";
  private static final String CRLF = "\r\n";

  private HttpParser() {}

  /**
   * Reads the parts of multipart content, delimited by the boundary of its content type.
   */
  public static Collection<HttpPart> parseMultipartContent(InputStream content, String contentType) throws IOException {
    String boundary = getBoundary(contentType);
    if (boundary == null) {
      throw new IOException("No boundary in content type " + contentType);
    }
    String body = new String(content.readAllBytes(), ISO_8859_1);
    String delimiter = "--" + boundary;
    List<HttpPart> parts = new ArrayList<>();
    int start = body.indexOf(delimiter);
    while (start >= 0) {
      // partStart is just past the line end after the delimiter; when no CRLF follows, indexOf
      // gives -1, so partStart becomes 1, which the check below catches.
      int partStart = body.indexOf(CRLF, start) + CRLF.length();
      int next = body.indexOf(CRLF + delimiter, partStart);
      // Stops at the closing delimiter (the one followed by --), at a delimiter with no line end
      // after it, or when no later delimiter closes the part, so an unfinished last part is left
      // out.
      if (body.startsWith("--", start + delimiter.length()) || partStart < CRLF.length() || next < 0) {
        break;
      }
      parts.add(parsePart(body.substring(partStart, next)));
      // The next search begins at the next delimiter itself, since the CRLF before it belongs to
      // the end of the part just read.
      start = next + CRLF.length();
    }
    return parts;
  }

  private static HttpPart parsePart(String part) {
    int headersEnd = part.indexOf(CRLF + CRLF);
    String headerSection = headersEnd < 0 ? "" : part.substring(0, headersEnd);
    // Without a blank line the whole part is content and it has no headers; otherwise the content
    // starts after the two CRLFs.
    byte[] partContent = (headersEnd < 0 ? part : part.substring(headersEnd + 2 * CRLF.length())).getBytes(ISO_8859_1);
    List<String[]> headers = new ArrayList<>();
    String name = null;
    String fileName = null;
    String partContentType = null;
    for (String line : headerSection.split(CRLF)) {
      int colon = line.indexOf(':');
      // Lines with no colon, or starting with one, are skipped as not being headers.
      if (colon <= 0) {
        continue;
      }
      String headerName = line.substring(0, colon).trim();
      String headerValue = line.substring(colon + 1).trim();
      headers.add(new String[] {headerName, headerValue});
      if (headerName.equalsIgnoreCase("Content-Type")) {
        partContentType = headerValue;
      } else if (headerName.equalsIgnoreCase("Content-Disposition")) {
        name = getParameter(headerValue, "name");
        fileName = getParameter(headerValue, "filename");
      }
    }
    HttpPart httpPart = new HttpPart(name, fileName, partContent, partContentType);
    headers.forEach(header -> httpPart.addHeader(header[0], header[1]));
    return httpPart;
  }

  private static String getParameter(String headerValue, String parameterName) {
    for (String parameter : headerValue.split(";")) {
      String trimmed = parameter.trim();
      // Matching is by prefix on each semicolon-separated piece, so name= is found only where it
      // starts a piece and filename= is not taken for name=.
      if (trimmed.startsWith(parameterName + "=")) {
        return unquote(trimmed.substring(parameterName.length() + 1));
      }
    }
    return null;
  }

  private static String getBoundary(String contentType) {
    // The parameter name is found case-insensitively, but the value comes from the original string
    // with its case kept; e.g. multipart/mixed; Boundary="ab"; x=1 gives ab.
    int index = contentType == null ? -1 : contentType.toLowerCase().indexOf(BOUNDARY_PARAMETER);
    if (index < 0) {
      return null;
    }
    String boundary = contentType.substring(index + BOUNDARY_PARAMETER.length());
    int end = boundary.indexOf(';');
    return unquote((end < 0 ? boundary : boundary.substring(0, end)).trim());
  }

  private static String unquote(String value) {
    return value.length() > 1 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
  }

  /**
   * Writes the parts of a multipart entity as one body. The boundary is the one the content type names, or a new one; the
   * content type that goes with the body is handed to the consumer. Each part gets the given headers unless it has them.
   *
   * @param contentType       the request's content type; multipart/form-data when null.
   * @param multipartEntity   the entity whose parts are written.
   * @param contentTypeSetter takes the content type of the written body.
   * @param defaultHeaders    headers each part gets unless it has them already.
   * @return an entity with the written body.
   */
  public static HttpEntity fromMultipartEntity(String contentType, MultipartHttpEntity multipartEntity,
                                               Consumer<String> contentTypeSetter, Map<String, String> defaultHeaders)
      throws IOException {
    String boundary = getBoundary(contentType);
    if (boundary == null) {
      // A random UUID serves as the boundary when none is given, and it is appended to the content
      // type, which is multipart/form-data when none was given.
      boundary = UUID.randomUUID().toString();
      contentType = (contentType == null ? "multipart/form-data" : contentType) + "; boundary=" + boundary;
    }
    contentTypeSetter.accept(contentType);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (HttpPart part : multipartEntity.getParts()) {
      StringBuilder headers = new StringBuilder("--").append(boundary).append(CRLF);
      // A generated Content-Disposition goes first, then the part's own headers, then each default
      // header whose name the part lacks.
      if (part.getHeader("Content-Disposition") == null) {
        headers.append("Content-Disposition: form-data; name=\"").append(part.getName()).append('"');
        if (part.getFileName() != null) {
          headers.append("; filename=\"").append(part.getFileName()).append('"');
        }
        headers.append(CRLF);
      }
      if (part.getContentType() != null && part.getHeader("Content-Type") == null) {
        headers.append("Content-Type: ").append(part.getContentType()).append(CRLF);
      }
      for (String headerName : part.getHeaderNames()) {
        headers.append(headerName).append(": ").append(part.getHeader(headerName)).append(CRLF);
      }
      defaultHeaders.forEach((name, value) -> {
        if (part.getHeader(name) == null) {
          headers.append(name).append(": ").append(value).append(CRLF);
        }
      });
      // A blank line ends the headers; the content is copied raw and then closed by CRLF before
      // the next delimiter.
      body.write(headers.append(CRLF).toString().getBytes(ISO_8859_1));
      part.getInputStream().transferTo(body);
      body.write(CRLF.getBytes(ISO_8859_1));
    }
    body.write(("--" + boundary + "--" + CRLF).getBytes(ISO_8859_1));
    return new ByteArrayHttpEntity(body.toByteArray());
  }
}
