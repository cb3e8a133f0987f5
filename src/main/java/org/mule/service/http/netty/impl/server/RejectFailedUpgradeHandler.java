/*
 * Sends a plain-text 400 when a FailedHttpUpgrade user event reaches it, and remembers the refused
 * request so that when that same object later arrives through channelRead it is released and not
 * passed on. Every other event and message goes down the pipeline unchanged. The event must come
 * before the read of its request, because the drop is decided by identity against the stored
 * request.
 */
package org.mule.service.http.netty.impl.server;

import static io.netty.handler.codec.http.HttpResponseStatus.BAD_REQUEST;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;

import java.nio.charset.StandardCharsets;

/**
 * Answers a refused h2c upgrade with 400 and its reason. The upgrade handler then passes the refused request on as a plain
 * HTTP/1 request; this handler drops it, since it has been answered already.
 */
public class RejectFailedUpgradeHandler extends ChannelInboundHandlerAdapter {

  /**
   * The refused request, held from the event until it arrives as a message; compared by identity
   * and then cleared, so only one pending refusal is tracked at a time.
   */
  private FullHttpRequest rejectedRequest;

  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
    if (!(evt instanceof FailedHttpUpgrade failedUpgrade)) {
      super.userEventTriggered(ctx, evt);
      return;
    }
    rejectedRequest = failedUpgrade.request();
    // The 400 keeps the refused request's protocol version, and its body is the refusal message
    // encoded as UTF-8, with Content-Length set from those bytes.
    FullHttpResponse response = new DefaultFullHttpResponse(rejectedRequest.protocolVersion(), BAD_REQUEST,
                                                            Unpooled.copiedBuffer(failedUpgrade.message(),
                                                                                  StandardCharsets.UTF_8));
    response.headers().set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.TEXT_PLAIN)
        .setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
    ctx.writeAndFlush(response);
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) {
    // An identity match, not equality, so only the exact request object named by the event is
    // released and swallowed.
    if (msg == rejectedRequest) {
      rejectedRequest = null;
      ((FullHttpRequest) msg).release();
      return;
    }
    ctx.fireChannelRead(msg);
  }

  /**
   * Fired when an h2c upgrade request is refused.
   */
  public record FailedHttpUpgrade(FullHttpRequest request, String message) {
  }
}
