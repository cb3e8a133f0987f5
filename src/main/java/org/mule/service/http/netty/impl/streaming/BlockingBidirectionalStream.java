/*
 * Queues copies of written byte ranges as chunks under this object's monitor; the reader waits on
 * that monitor and copies across chunk boundaries, keeping its place in the first chunk. Writes,
 * close and cancel wake waiters with notifyAll, and the ReadPolicy is called after the lock is
 * left, with the byte count taken inside it. The writer ends the stream by close or cancel,
 * whichever comes first; the reader's close discards what is buffered and makes later writes fail.
 */
package org.mule.service.http.netty.impl.streaming;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * A pipe between a writer that must not block (a network thread) and a reader that blocks until data, the end or an error
 * arrives. Written data is buffered without bound; the {@link ReadPolicy} is told how much is buffered after each write and
 * each read, so that it can hold the writer back.
 */
public class BlockingBidirectionalStream {

  private final ReadPolicy readPolicy;
  private final Deque<byte[]> chunks = new ArrayDeque<>();
  /**
   * Bytes of the head chunk already handed to the reader; reset to 0 when that chunk is removed.
   */
  private int firstChunkOffset;
  /**
   * Exact count of unread bytes: raised by each write's length and lowered by each read's count.
   */
  private long bufferedBytes;
  private boolean writerClosed;
  private boolean readerClosed;
  private Throwable cancelCause;

  private final InputStream inputStream = new InputStream() {

    @Override
    public int read() throws IOException {
      byte[] single = new byte[1];
      // The byte is masked to 0–255 so that a 0xFF byte isn't taken for the -1 end marker.
      return read(single, 0, 1) == -1 ? -1 : single[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      return BlockingBidirectionalStream.this.read(b, off, len);
    }

    @Override
    public int available() {
      synchronized (BlockingBidirectionalStream.this) {
        return (int) Math.min(bufferedBytes, Integer.MAX_VALUE);
      }
    }

    @Override
    public void close() {
      synchronized (BlockingBidirectionalStream.this) {
        readerClosed = true;
        chunks.clear();
        bufferedBytes = 0;
        BlockingBidirectionalStream.this.notifyAll();
      }
      // Reported as drained to 0, since the discarded bytes are gone.
      readPolicy.onDrained(0);
    }
  };

  private final CancelableOutputStream outputStream = new CancelableOutputStream() {

    @Override
    public void write(int b) throws IOException {
      BlockingBidirectionalStream.this.write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      BlockingBidirectionalStream.this.write(b, off, len);
    }

    @Override
    public void close() {
      BlockingBidirectionalStream.this.close();
    }

    @Override
    public void cancel(Throwable cause) {
      BlockingBidirectionalStream.this.cancel(cause);
    }
  };

  public BlockingBidirectionalStream() {
    this(ReadPolicy.NO_OP);
  }

  public BlockingBidirectionalStream(ReadPolicy readPolicy) {
    this.readPolicy = readPolicy;
  }

  /**
   * Adds data for the reader, without blocking.
   *
   * @throws IOException if the reader closed its side, or the writer already ended this stream.
   */
  public void write(byte[] b, int off, int len) throws IOException {
    long buffered;
    synchronized (this) {
      if (readerClosed) {
        throw new IOException("The stream was closed by its reader");
      }
      if (writerClosed || cancelCause != null) {
        throw new IOException("The stream was already ended by its writer");
      }
      if (len == 0) {
        return;
      }
      // The range is copied, so the caller may reuse its array once the call returns.
      chunks.addLast(Arrays.copyOfRange(b, off, off + len));
      buffered = bufferedBytes += len;
      notifyAll();
    }
    // Called after leaving the monitor, so the reader isn't locked out while the policy runs.
    readPolicy.onBuffered(buffered);
  }

  /**
   * Ends the data: the reader gets the end of stream once it has read what is buffered.
   */
  public synchronized void close() {
    writerClosed = true;
    notifyAll();
  }

  /**
   * Ends the data with an error: the reader gets it as an {@link IOException} once it has read what is buffered.
   */
  public synchronized void cancel(Throwable cause) {
    // The first ending wins: a cancel after close, or a second cancel, keeps the earlier outcome;
    // waiters are woken either way.
    if (!writerClosed && cancelCause == null) {
      cancelCause = cause;
    }
    notifyAll();
  }

  private int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    int read = 0;
    long buffered;
    synchronized (this) {
      // Waits until data arrives, the writer ends, or the reader closes; an interrupted wait
      // becomes an IOException, with the interrupt flag set again.
      while (chunks.isEmpty() && !writerClosed && cancelCause == null && !readerClosed) {
        try {
          wait();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new IOException("Interrupted while waiting for data", e);
        }
      }
      if (readerClosed) {
        throw new IOException("The stream is closed");
      }
      while (read < len && !chunks.isEmpty()) {
        byte[] chunk = chunks.peekFirst();
        int count = Math.min(len - read, chunk.length - firstChunkOffset);
        System.arraycopy(chunk, firstChunkOffset, b, off + read, count);
        read += count;
        firstChunkOffset += count;
        if (firstChunkOffset == chunk.length) {
          chunks.removeFirst();
          firstChunkOffset = 0;
        }
      }
      // Nothing read after waking means no chunks remain and the writer ended: a cancel cause is
      // thrown, wrapped when it isn't an IOException, otherwise -1 signals the end.
      if (read == 0) {
        if (cancelCause != null) {
          throw cancelCause instanceof IOException ioException ? ioException : new IOException(cancelCause);
        }
        return -1;
      }
      buffered = bufferedBytes -= read;
    }
    readPolicy.onDrained(buffered);
    return read;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public CancelableOutputStream getOutputStream() {
    return outputStream;
  }
}
