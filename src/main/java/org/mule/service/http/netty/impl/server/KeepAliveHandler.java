/*
 * Adds to Netty's HTTP/1 keep-alive handling a count of requests read whose response has not been
 * fully written. That count decides whether an idle connection may close.
 */
package org.mule.service.http.netty.impl.server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpServerKeepAliveHandler;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * Keeps HTTP/1 connections alive by the HTTP/1.1 rules, or, with persistent connections off, makes every response say
 * {@code Connection: close} and closes the connection once it is written. A connection that goes idle with no request waiting
 * for its response is closed.
 */
public class KeepAliveHandler extends HttpServerKeepAliveHandler {

  private final boolean usePersistentConnections;
  /**
   * Raised on each request head and lowered on each last content written. For example, two
   * pipelined requests give 2, and one full response written brings it to 1.
   */
  private int pendingResponses;

  public KeepAliveHandler(boolean usePersistentConnections) {
    this.usePersistentConnections = usePersistentConnections;
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    if (msg instanceof HttpRequest) {
      pendingResponses++;
    }
    super.channelRead(ctx, msg);
  }

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
    if (msg instanceof HttpResponse response && !usePersistentConnections) {
      // Set before the superclass sees the response, so the superclass treats the connection as
      // not kept alive and closes it after the response ends.
      HttpUtil.setKeepAlive(response, false);
    }
    // A FullHttpResponse is both a response and a last content, so both branches run for it.
    if (msg instanceof LastHttpContent) {
      pendingResponses--;
    }
    super.write(ctx, msg, promise);
  }

  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
    // An idle event while a response is pending is passed on instead of closing the connection.
    if (evt instanceof IdleStateEvent && pendingResponses <= 0) {
      ctx.close();
    } else {
      super.userEventTriggered(ctx, evt);
    }
  }
}
