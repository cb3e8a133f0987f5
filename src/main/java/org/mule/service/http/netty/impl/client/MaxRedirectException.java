/*
 * A checked exception, with a message only, for a request that was redirected more often than the
 * client follows.
 */
package org.mule.service.http.netty.impl.client;

/**
 * Thrown when a request is redirected more times than the client follows.
 */
public class MaxRedirectException extends Exception {

  private static final long serialVersionUID = 1L;

  public MaxRedirectException(String message) {
    super(message);
  }
}
