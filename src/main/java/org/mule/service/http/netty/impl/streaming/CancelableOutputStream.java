/*
 * Adds cancel beside close so a writer can end the data with an error; close is redeclared without
 * a checked exception.
 */
package org.mule.service.http.netty.impl.streaming;

import java.io.OutputStream;

/**
 * An output stream whose writer can end it with an error instead of closing it; the reader on the other side then gets that
 * error.
 */
public abstract class CancelableOutputStream extends OutputStream {

  public abstract void cancel(Throwable cause);

  /**
   * Ends the data normally; never fails.
   */
  @Override
  public abstract void close();
}
