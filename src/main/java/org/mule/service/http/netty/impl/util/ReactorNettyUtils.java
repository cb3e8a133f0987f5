/*
 * Maps any failure from a request run through reactor-netty to one Exception a client caller can
 * catch. Reactive and future wrappers are stripped first, and the type returned is then chosen by
 * the cause found underneath.
 */
package org.mule.service.http.netty.impl.util;

import java.io.IOException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.service.http.netty.impl.client.MaxRedirectException;

import reactor.core.Exceptions;
import reactor.netty.internal.shaded.reactor.pool.PoolAcquireTimeoutException;

public final class ReactorNettyUtils {

  private ReactorNettyUtils() {}

  /**
   * Turns an error of the reactor-netty pipeline into the exception a caller of the client gets: wrappers are unwrapped,
   * netty and pool timeouts become a {@link TimeoutException}, an exceeded redirect limit an {@link IOException} caused by
   * the {@link MaxRedirectException}, any other checked or runtime exception is kept, and an {@link Error} is wrapped in an
   * {@link IOException}.
   */
  public static Exception onErrorMap(Throwable throwable) {
    // Exceptions.unwrap strips Reactor's own wrapper, and the loop then peels future and Mule
    // runtime wrappers, so CompletionException(MuleRuntimeException(ConnectException)) ends as the
    // ConnectException. A wrapper with no cause stops the loop and is returned itself.
    Throwable error = Exceptions.unwrap(throwable);
    while ((error instanceof CompletionException || error instanceof ExecutionException
        || error instanceof MuleRuntimeException) && error.getCause() != null) {
      error = error.getCause();
    }
    if (error instanceof MaxRedirectException) {
      return new IOException(error.getMessage(), error);
    }
    if (error instanceof io.netty.handler.timeout.TimeoutException || error instanceof PoolAcquireTimeoutException) {
      // Only the pool timeout's own message is kept; the netty timeout gets a fixed one. Both keep
      // the original as cause.
      TimeoutException timeout = new TimeoutException(error instanceof PoolAcquireTimeoutException ? error.getMessage()
          : "Timeout exceeded waiting for the response");
      timeout.initCause(error);
      return timeout;
    }
    if (error instanceof Exception exception) {
      return exception;
    }
    // Reached only for a Throwable that is not an Exception, such as an Error.
    return new IOException(error);
  }
}
