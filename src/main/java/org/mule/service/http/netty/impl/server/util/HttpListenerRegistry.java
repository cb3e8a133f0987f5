/*
 * Keeps request handlers in registration order and picks one per request by scanning all of them:
 * a registration must match both path and method, and among the matches the one with the longer
 * path string is kept. The list is copy-on-write, so handlers can be added while lookups run.
 */
package org.mule.service.http.netty.impl.server.util;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.server.RequestHandler;

/**
 * The request handlers of a server, each for a path and, optionally, some methods. A path ending in {@code *} matches every
 * path that starts with what comes before it; when several paths match, the longest wins.
 */
public class HttpListenerRegistry {

  private final List<Registration> registrations = new CopyOnWriteArrayList<>();

  /**
   * @param methods the methods served, case-insensitive; null or empty for all of them.
   */
  public void addRequestHandler(Collection<String> methods, String path, RequestHandler requestHandler) {
    registrations.add(new Registration(methods, path, requestHandler));
  }

  /**
   * @return the handler for the request's path and method, or null when there is none.
   */
  public RequestHandler getRequestHandler(HttpRequest request) {
    Registration found = null;
    for (Registration registration : registrations) {
      if (registration.matches(request.getMethod(), request.getPath())
          && (found == null || registration.path.length() > found.path.length())) {
        found = registration;
      }
    }
    return found == null ? null : found.handler;
  }

  private record Registration(Collection<String> methods, String path, RequestHandler handler) {

    boolean matches(String method, String requestPath) {
      boolean pathMatches = path.endsWith("*") ? requestPath.startsWith(path.substring(0, path.length() - 1))
          : path.equals(requestPath);
      return pathMatches && (methods == null || methods.isEmpty() || methods.stream().anyMatch(method::equalsIgnoreCase));
    }
  }
}
