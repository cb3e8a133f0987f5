/*
 * A stream that buffers received bytes for a slow reader calls this policy. onBuffered is called
 * as bytes are buffered, onDrained as the reader takes them, and terminate when the buffer ends.
 * With a watermark of 1000, onBuffered(1500) turns autoRead off, onDrained(900) turns it back on,
 * and a count of exactly 1000 changes nothing, since both comparisons are strict. After terminate,
 * changes that would turn reading off are skipped, even ones queued before it.
 */
package org.mule.service.http.netty.impl.client;

import io.netty.channel.Channel;
import io.netty.channel.EventLoop;

import org.mule.service.http.netty.impl.streaming.ReadPolicy;

/**
 * Holds back the reading of a channel while the bytes buffered for a slow reader are above a high watermark: autoRead goes
 * off once more is buffered than the watermark, back on once the reader drained the buffer below it, and on for good when
 * the buffer ends.
 * <p>
 * The changes are made on the channel's event loop. The counts come from the writer (the event loop) and the reader (its
 * own thread) unordered, so a count may be stale; since a reader's drain is queued behind whatever the event loop is
 * doing, a buffer the reader emptied always ends with reading on, never stuck off.
 */
public class ChannelAutoReadPolicy implements ReadPolicy {

  private final Channel channel;
  private final long highWatermark;
  private volatile boolean terminated;

  private ChannelAutoReadPolicy(Channel channel, long highWatermark) {
    this.channel = channel;
    this.highWatermark = highWatermark;
  }

  public static ChannelAutoReadPolicy fromHighWatermark(Channel channel, int highWatermark) {
    return new ChannelAutoReadPolicy(channel, highWatermark);
  }

  @Override
  public void onBuffered(long bufferedBytes) {
    if (bufferedBytes > highWatermark) {
      setAutoRead(false);
    }
  }

  @Override
  public void onDrained(long bufferedBytes) {
    if (bufferedBytes < highWatermark) {
      setAutoRead(true);
    }
  }

  @Override
  public void terminate() {
    // The flag is set before the change is queued, so any "off" that is still queued finds it set
    // and does nothing.
    terminated = true;
    setAutoRead(true);
  }

  private void setAutoRead(boolean autoRead) {
    EventLoop eventLoop = channel.eventLoop();
    Runnable change = () -> {
      // Once terminated, only an "on" change is applied, so reading cannot be left off after the
      // buffer has ended.
      if (autoRead || !terminated) {
        channel.config().setAutoRead(autoRead);
      }
    };
    // On the event loop the change runs at once; from the reader's thread it is queued behind the
    // loop's pending work.
    if (eventLoop.inEventLoop()) {
      change.run();
    } else {
      eventLoop.execute(change);
    }
  }
}
