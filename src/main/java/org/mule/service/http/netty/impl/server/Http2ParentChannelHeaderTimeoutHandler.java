/*
 * Tracks HTTP/2 frame boundaries on the parent channel with a small state machine. toSkip counts
 * bytes to pass over, and frameHeader collects a 9-byte frame header that may be split across
 * reads. endsHeaderBlock remembers whether the frame being skipped closes a header block. A timer
 * starts on the first HEADERS or CONTINUATION frame of a block and is cancelled once a frame with
 * END_HEADERS has passed whole.
 */
package org.mule.service.http.netty.impl.server;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http2.Http2CodecUtil;
import io.netty.handler.codec.http2.Http2Flags;
import io.netty.handler.codec.http2.Http2FrameTypes;

import java.util.concurrent.ScheduledFuture;

/**
 * Closes an HTTP/2 connection on which a header block (a HEADERS frame and its CONTINUATION frames) does not arrive whole
 * within the full-request timeout. A stream only gets its channel, and so its own request timeout, once its header block is
 * whole, so this covers the time before. It sits ahead of the HTTP/2 codec and reads the frame headers off the raw bytes,
 * passing every byte on.
 */
public class Http2ParentChannelHeaderTimeoutHandler extends ChannelInboundHandlerAdapter {

  private final long fullRequestTimeout;
  private final byte[] frameHeader = new byte[Http2CodecUtil.FRAME_HEADER_LENGTH];
  private int frameHeaderRead;
  // Bytes of the connection preface, then of the current frame's payload, still to pass over.
  private int toSkip = Http2CodecUtil.connectionPrefaceBuf().readableBytes();
  private boolean endsHeaderBlock;
  private ScheduledFuture<?> timer;

  public Http2ParentChannelHeaderTimeoutHandler(long fullRequestTimeout) {
    this.fullRequestTimeout = fullRequestTimeout;
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) {
    if (msg instanceof ByteBuf bytes) {
      // A duplicate has its own reader index over the same bytes, so scanning leaves the message
      // passed on untouched.
      scan(ctx, bytes.duplicate());
    }
    ctx.fireChannelRead(msg);
  }

  private void scan(ChannelHandlerContext ctx, ByteBuf bytes) {
    while (bytes.isReadable()) {
      if (toSkip > 0) {
        int skipped = Math.min(toSkip, bytes.readableBytes());
        bytes.skipBytes(skipped);
        toSkip -= skipped;
      } else {
        // Reads at most the rest of the frame header; a header split across buffers resumes at
        // frameHeaderRead on the next read.
        int read = Math.min(frameHeader.length - frameHeaderRead, bytes.readableBytes());
        bytes.readBytes(frameHeader, frameHeaderRead, read);
        frameHeaderRead += read;
        if (frameHeaderRead < frameHeader.length) {
          return;
        }
        frameHeaderRead = 0;
        // The first three bytes hold the payload length, big-endian; for example 0x00 0x01 0x02
        // gives 258 bytes to skip.
        toSkip = (frameHeader[0] & 0xFF) << 16 | (frameHeader[1] & 0xFF) << 8 | frameHeader[2] & 0xFF;
        byte type = frameHeader[3];
        if (type == Http2FrameTypes.HEADERS || type == Http2FrameTypes.CONTINUATION) {
          // The END_HEADERS flag means this frame's payload completes the header block.
          endsHeaderBlock = (frameHeader[4] & Http2Flags.END_HEADERS) != 0;
          // A running timer is kept, so the limit counts from the block's first frame, not from
          // each CONTINUATION.
          if (timer == null) {
            timer = ctx.executor().schedule(() -> {
              ctx.close();
            }, fullRequestTimeout, MILLISECONDS);
          }
        }
      }
      // Checked after every step. A header-ending frame with an empty payload cancels at once; a
      // CONTINUATION of length 20 with END_HEADERS cancels only after those 20 bytes have been
      // skipped.
      if (toSkip == 0 && frameHeaderRead == 0 && endsHeaderBlock) {
        endsHeaderBlock = false;
        cancelTimer();
      }
    }
  }

  private void cancelTimer() {
    if (timer != null) {
      timer.cancel(false);
      timer = null;
    }
  }

  @Override
  public void handlerRemoved(ChannelHandlerContext ctx) {
    cancelTimer();
  }
}
