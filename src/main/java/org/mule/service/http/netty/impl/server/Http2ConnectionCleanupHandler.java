/*
 * Reacts to idle events on the HTTP/2 parent channel. With no active stream, it sends GOAWAY with
 * NO_ERROR and closes the connection once that write completes. The frame codec is held only to
 * read the connection's active stream count.
 */
package org.mule.service.http.netty.impl.server;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http2.DefaultHttp2GoAwayFrame;
import io.netty.handler.codec.http2.Http2Error;
import io.netty.handler.codec.http2.Http2FrameCodec;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * Closes an HTTP/2 connection that went idle with no stream open, saying GOAWAY first.
 */
public class Http2ConnectionCleanupHandler extends ChannelInboundHandlerAdapter {

  private final Http2FrameCodec frameCodec;

  public Http2ConnectionCleanupHandler(Http2FrameCodec frameCodec) {
    this.frameCodec = frameCodec;
  }

  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
    if (evt instanceof IdleStateEvent && frameCodec.connection().numActiveStreams() == 0) {
      ctx.writeAndFlush(new DefaultHttp2GoAwayFrame(Http2Error.NO_ERROR)).addListener(ChannelFutureListener.CLOSE);
    } else {
      // Other events, and idle events while streams are active, go on down the pipeline.
      super.userEventTriggered(ctx, evt);
    }
  }
}
