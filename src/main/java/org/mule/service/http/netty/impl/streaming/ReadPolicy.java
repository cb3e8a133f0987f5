package org.mule.service.http.netty.impl.streaming;

/**
 * Back-pressure policy of a buffer between the network and a reader: it is told how many bytes are buffered after each
 * write and after each read, and when the buffer ends.
 */
public interface ReadPolicy {

  /**
   * Reports nothing and holds nothing back.
   */
  ReadPolicy NO_OP = new ReadPolicy() {};

  /**
   * @param bufferedBytes the bytes buffered once data was added.
   */
  default void onBuffered(long bufferedBytes) {}

  /**
   * @param bufferedBytes the bytes still buffered once the reader took some.
   */
  default void onDrained(long bufferedBytes) {}

  /**
   * The buffer ended: nothing more is written or reported.
   */
  default void terminate() {}
}
