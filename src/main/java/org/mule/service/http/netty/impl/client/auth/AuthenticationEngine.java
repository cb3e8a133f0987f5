/*
 * Drives one request's authentication handshake by wrapping an Apache HttpClient scheme chosen
 * from the configured type. The caller adds getAuthHeaders to the first request, then passes each
 * WWW-Authenticate value from a 401 to getNextHeader and sends the result. It stops once
 * hasFinished is true. The scheme object carries the handshake state between calls, so the calls
 * must follow the order of the exchange.
 */
package org.mule.service.http.netty.impl.client.auth;

import static io.netty.handler.codec.http.HttpHeaderNames.AUTHORIZATION;
import static io.netty.handler.codec.http.HttpHeaderNames.WWW_AUTHENTICATE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.mule.runtime.http.api.client.auth.HttpAuthenticationType.NTLM;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;

import java.net.URI;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.ContextAwareAuthScheme;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.client.auth.HttpAuthenticationType;

/**
 * The authentication state of one request. It gives the headers the first request carries and the
 * Authorization value answering each WWW-Authenticate challenge, until the scheme has nothing more
 * to send. Basic, Digest and NTLM messages are computed by Apache HttpClient's schemes.
 * <p>
 * Basic is sent on the first request when preemptive, otherwise on the 401 challenge; Digest answers
 * the challenge; NTLM sends its type 1 message on the first request and the type 3 message answering
 * the server's type 2, all on the same connection.
 */
public class AuthenticationEngine {

  /**
   * This bare challenge makes NTLMScheme produce the type 1 message. Answering a challenge equal
   * to it, ignoring case and surrounding spaces, leaves the engine unfinished.
   */
  private static final String NTLM_TYPE_1_CHALLENGE = "NTLM";

  private final HttpAuthentication authentication;
  private final URI uri;
  private final String method;
  private final ContextAwareAuthScheme scheme;
  private final Credentials credentials;
  /**
   * Set by getNextHeader after the last message of the handshake, and on any failure.
   */
  private boolean finished;

  public AuthenticationEngine(HttpAuthentication authentication, URI uri, String method) {
    this.authentication = authentication;
    this.uri = uri;
    this.method = method;
    switch (authentication.getType()) {
      case BASIC:
        scheme = new BasicScheme(UTF_8);
        break;
      case DIGEST:
        scheme = new DigestScheme();
        break;
      // Any type other than BASIC and DIGEST is handled as NTLM.
      default:
        scheme = new NTLMScheme();
    }
    // Only NTLM takes a workstation and domain; the other schemes use plain username and password.
    credentials = authentication.getType() == NTLM
        ? new NTCredentials(authentication.getUsername(), authentication.getPassword(), authentication.getWorkstation(),
                            authentication.getDomain())
        : new UsernamePasswordCredentials(authentication.getUsername(), authentication.getPassword());
  }

  /**
   * @param requestHeaders the headers the request already carries; an Authorization set there is kept, so none is added.
   * @return the headers to add to the first request: the preemptive Basic Authorization, or the NTLM type 1 message.
   */
  public HttpHeaders getAuthHeaders(HttpHeaders requestHeaders) {
    HttpHeaders authHeaders = new DefaultHttpHeaders();
    // An Authorization the caller already set wins: an empty header set is returned and nothing is
    // computed.
    if (requestHeaders.contains(AUTHORIZATION)) {
      return authHeaders;
    }
    // NTLM starts eagerly by answering its own bare challenge with type 1, which leaves finished
    // false. Digest and non-preemptive Basic add nothing here.
    if (getType() == NTLM) {
      authHeaders.add(AUTHORIZATION, getNextHeader(NTLM_TYPE_1_CHALLENGE));
    } else if (getType() == HttpAuthenticationType.BASIC && authentication.isPreemptive()) {
      // Basic needs no challenge, so null is passed and the value is computed from the credentials
      // alone.
      authHeaders.add(AUTHORIZATION, getNextHeader(null));
    }
    return authHeaders;
  }

  /**
   * @param challenge the WWW-Authenticate value of the 401 response, or null.
   * @return the Authorization value answering it, or null when the scheme has none; the engine has finished after its last
   *         message.
   * @throws MuleRuntimeException when the challenge can't be answered.
   */
  public String getNextHeader(String challenge) {
    try {
      if (getType() != HttpAuthenticationType.BASIC) {
        // For Digest or NTLM, a 401 without WWW-Authenticate ends the handshake with no header.
        if (challenge == null) {
          finished = true;
          return null;
        }
        scheme.processChallenge(new BasicHeader(WWW_AUTHENTICATE.toString(), challenge));
      }
      // The request line is rebuilt from the method and the URI's raw path and query, which Digest
      // includes in its response.
      String header = scheme.authenticate(credentials, new BasicHttpRequest(method, requestTarget()), new BasicHttpContext())
          .getValue();
      // NTLM still expects the server's type 2 after its bare challenge is answered with type 1.
      finished = getType() != NTLM || !challenge.trim().equalsIgnoreCase(NTLM_TYPE_1_CHALLENGE);
      return header;
    } catch (MalformedChallengeException | AuthenticationException e) {
      // Marking the engine finished stops callers from retrying. The checked exception is wrapped
      // in an unchecked one.
      finished = true;
      throw new MuleRuntimeException(e);
    }
  }

  private String requestTarget() {
    String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
    return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
  }

  public boolean hasFinished() {
    return finished;
  }

  /**
   * @return whether every message of the handshake must go on the same connection, as NTLM's do.
   */
  public boolean requiresConnectionAffinity() {
    // Only NTLM authenticates the connection rather than each request.
    return getType() == NTLM;
  }

  public HttpAuthenticationType getType() {
    return authentication.getType();
  }
}
