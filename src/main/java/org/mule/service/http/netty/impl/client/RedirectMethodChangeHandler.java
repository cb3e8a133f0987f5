/*
 * Outbound pipeline step that turns a request head into a GET when a Boolean flag on the channel
 * asks for it. A second flag decides whether the headers that frame a body are kept.
 */
package org.mule.service.http.netty.impl.client;

import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_LENGTH;
import static io.netty.handler.codec.http.HttpHeaderNames.TRANSFER_ENCODING;
import static java.lang.Boolean.TRUE;
import static org.mule.service.http.netty.impl.client.ReactorNettyClient.ALWAYS_SEND_BODY_KEY;
import static org.mule.service.http.netty.impl.client.ReactorNettyClient.REDIRECT_CHANGE_METHOD;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;

/**
 * Follows a POST redirected with 302 or 303 as a GET: when the channel's {@link ReactorNettyClient#REDIRECT_CHANGE_METHOD}
 * is set, the outgoing request becomes a GET and, unless the body is always sent, loses the headers that frame a body.
 */
public class RedirectMethodChangeHandler extends ChannelOutboundHandlerAdapter {

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
    // Only request heads are touched, so body chunks and other messages pass through unchanged. An
    // unset attribute counts as false, because TRUE.equals(null) is false.
    if (msg instanceof HttpRequest request && TRUE.equals(ctx.channel().attr(REDIRECT_CHANGE_METHOD).get())) {
      request.setMethod(HttpMethod.GET);
      // Dropping Content-Length and Transfer-Encoding leaves the GET with no framing for a body.
      // When ALWAYS_SEND_BODY_KEY is TRUE, both headers are kept.
      if (!TRUE.equals(ctx.channel().attr(ALWAYS_SEND_BODY_KEY).get())) {
        request.headers().remove(CONTENT_LENGTH);
        request.headers().remove(TRANSFER_ENCODING);
      }
    }
    // Every message continues down the pipeline with the caller's promise, changed or not.
    super.write(ctx, msg, promise);
  }
}
