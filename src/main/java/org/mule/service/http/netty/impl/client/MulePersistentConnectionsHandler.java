/*
 * Outbound handler that acts only on request heads; body content passes untouched. With persistent
 * connections on, it changes nothing. With them off, every request's connection is marked as not
 * to be reused, and Connection: close is set on the request unless the channel's authentication
 * engine has not yet finished.
 */
package org.mule.service.http.netty.impl.client;

import static org.mule.service.http.netty.impl.client.auth.AuthClientHandler.AUTH_ENGINE_ATTR;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpUtil;

import org.mule.service.http.netty.impl.client.auth.AuthenticationEngine;

import reactor.netty.Connection;

/**
 * With persistent connections off, each request says {@code Connection: close} and its connection is not given back to
 * the pool for reuse. A request whose authentication may still be challenged does not say it, so that the peer keeps the
 * connection open for the answer to the challenge, which goes on the same connection; that connection is not reused
 * either.
 */
public class MulePersistentConnectionsHandler extends ChannelOutboundHandlerAdapter {

  private final boolean usePersistentConnections;

  public MulePersistentConnectionsHandler(boolean usePersistentConnections) {
    this.usePersistentConnections = usePersistentConnections;
  }

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
    if (!usePersistentConnections && msg instanceof HttpRequest request) {
      AuthenticationEngine authEngine = ctx.channel().attr(AUTH_ENGINE_ATTR).get();
      // With no engine, or an engine that has finished, keep-alive is turned off on the request,
      // which makes it say Connection: close. An unfinished engine leaves the header alone so that
      // the challenge can be answered on this connection.
      if (authEngine == null || authEngine.hasFinished()) {
        HttpUtil.setKeepAlive(request, false);
      }
      // The connection is marked in either case, so the pool closes it after the exchange rather
      // than reusing it.
      Connection.from(ctx.channel()).markPersistent(false);
    }
    super.write(ctx, msg, promise);
  }
}
