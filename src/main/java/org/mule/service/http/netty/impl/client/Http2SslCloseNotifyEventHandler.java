/*
 * Passes every user event on, then closes the channel when the event is an
 * SslCloseCompletionEvent; all other events are only passed on.
 */
package org.mule.service.http.netty.impl.client;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.ssl.SslCloseCompletionEvent;

/**
 * Closes a TLS connection that may carry HTTP/2 once the peer sent its close_notify: the peer will send nothing more on
 * it, so it must not stay in the pool for new streams.
 */
public class Http2SslCloseNotifyEventHandler extends ChannelInboundHandlerAdapter {

  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
    // The event is passed on first, so handlers further along see it before the channel closes.
    super.userEventTriggered(ctx, evt);
    if (evt instanceof SslCloseCompletionEvent) {
      ctx.close();
    }
  }
}
