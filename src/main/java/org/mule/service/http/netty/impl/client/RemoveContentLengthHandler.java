/*
 * Outbound handler that strips Content-Length from request heads when a Boolean flag on the
 * channel is TRUE, and forwards everything else as written.
 */
package org.mule.service.http.netty.impl.client;

import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_LENGTH;
import static java.lang.Boolean.TRUE;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.util.AttributeKey;

/**
 * Takes Content-Length off the outgoing request when the channel's {@link #REMOVE_CONTENT_LENGTH_ATTR} says so (see
 * {@link org.mule.service.http.netty.impl.util.MuleToNettyUtils#calculateShouldRemoveContentLength}).
 */
public class RemoveContentLengthHandler extends ChannelOutboundHandlerAdapter {

  /**
   * This flag is read on every write; when it is unset or FALSE, the header stays.
   */
  public static final AttributeKey<Boolean> REMOVE_CONTENT_LENGTH_ATTR = AttributeKey.valueOf("REMOVE_CONTENT_LENGTH");

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
    // Only the HttpRequest head carries the header, so content messages are never inspected.
    if (msg instanceof HttpRequest request && TRUE.equals(ctx.channel().attr(REMOVE_CONTENT_LENGTH_ATTR).get())) {
      request.headers().remove(CONTENT_LENGTH);
    }
    super.write(ctx, msg, promise);
  }
}
