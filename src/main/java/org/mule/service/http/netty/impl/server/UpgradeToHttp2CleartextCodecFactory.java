/*
 * Supplies the codec that turns a cleartext HTTP/1.1 connection into HTTP/2 when a client asks for
 * the h2c upgrade. Only the HTTP/2 protocol token gets a codec: a default-settings frame codec, a
 * cleanup handler and a multiplexer whose stream initializer has no SSL handler. These are wrapped
 * in a codec that reports each rejected upgrade as a FailedHttpUpgrade user event and, once the
 * upgrade runs, strips the HTTP/1 handlers from the connection pipeline.
 */
package org.mule.service.http.netty.impl.server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpServerUpgradeHandler;
import io.netty.handler.codec.http2.Http2CodecUtil;
import io.netty.handler.codec.http2.Http2FrameCodec;
import io.netty.handler.codec.http2.Http2FrameCodecBuilder;
import io.netty.handler.codec.http2.Http2MultiplexHandler;
import io.netty.handler.codec.http2.Http2ServerUpgradeCodec;
import io.netty.util.AsciiString;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;

class UpgradeToHttp2CleartextCodecFactory implements HttpServerUpgradeHandler.UpgradeCodecFactory {

  private final HttpListenerRegistry httpListenerRegistry;
  private final Executor ioExecutor;
  private final long fullRequestTimeout;

  public UpgradeToHttp2CleartextCodecFactory(HttpListenerRegistry httpListenerRegistry, Executor ioExecutor,
                                             long fullRequestTimeout) {
    this.httpListenerRegistry = httpListenerRegistry;
    this.ioExecutor = ioExecutor;
    this.fullRequestTimeout = fullRequestTimeout;
  }

  @Override
  public HttpServerUpgradeHandler.UpgradeCodec newUpgradeCodec(CharSequence protocol) {
    // Any other protocol gets null, which tells HttpServerUpgradeHandler that this protocol is not
    // supported.
    if (AsciiString.contentEquals(Http2CodecUtil.HTTP_UPGRADE_PROTOCOL_NAME, protocol)) {
      // A fresh frame codec for each upgraded connection; the cleanup handler receives this same
      // instance so both work on one connection.
      final Http2FrameCodec frameCodec = Http2FrameCodecBuilder.forServer().build();
      return new UpgradeCodecWithErrorResponse(
                                               new Http2ServerUpgradeCodec(
                                                                           frameCodec,
                                                                           new Http2ConnectionCleanupHandler(frameCodec),
                                                                           new Http2MultiplexHandler(
                                                                                                     new MultiplexerChannelInitializer(httpListenerRegistry,
                                                                                                                                       null,
                                                                                                                                       ioExecutor,
                                                                                                                                       fullRequestTimeout))));
    }
    return null;
  }

  private static final class UpgradeCodecWithErrorResponse implements HttpServerUpgradeHandler.UpgradeCodec {

    public static final String MISSING_CONNECTION_HEADER_VALUE =
        "HTTP Upgrade request to HTTP2 failed because Connection header doesn't contain required values";
    public static final String UPGRADE_FAILED = "HTTP Upgrade request to HTTP2 failed";

    private final HttpServerUpgradeHandler.UpgradeCodec delegate;

    private UpgradeCodecWithErrorResponse(HttpServerUpgradeHandler.UpgradeCodec delegate) {
      this.delegate = delegate;
    }

    /**
     * An empty list lets HttpServerUpgradeHandler's own Connection header check pass for every
     * request, so the check is redone in prepareUpgradeResponse, where a mismatch can be reported
     * as a FailedHttpUpgrade event.
     */
    @Override
    public Collection<CharSequence> requiredUpgradeHeaders() {
      return List.of();
    }

    @Override
    public boolean prepareUpgradeResponse(ChannelHandlerContext ctx,
                                          FullHttpRequest upgradeRequest,
                                          HttpHeaders upgradeHeaders) {
      // The header check runs first, so the delegate never prepares a response for a request
      // missing a required Connection token; returning false rejects the upgrade.
      if (!containsRequiredUpgradeHeaders(upgradeRequest)) {
        ctx.fireUserEventTriggered(
                                   new RejectFailedUpgradeHandler.FailedHttpUpgrade(upgradeRequest,
                                                                                    MISSING_CONNECTION_HEADER_VALUE));
        return false;
      }
      // The delegate does the protocol-specific checks, such as reading the HTTP2-Settings header
      // for HTTP/2.
      if (!delegate.prepareUpgradeResponse(ctx, upgradeRequest, upgradeHeaders)) {
        ctx.fireUserEventTriggered(
                                   new RejectFailedUpgradeHandler.FailedHttpUpgrade(upgradeRequest, UPGRADE_FAILED));
        return false;
      }
      return true;
    }

    @Override
    public void upgradeTo(ChannelHandlerContext ctx, FullHttpRequest upgradeRequest) {
      // The delegate puts the HTTP/2 handlers in place before the HTTP/1 handlers are taken out.
      delegate.upgradeTo(ctx, upgradeRequest);
      // As on prior knowledge: left in, the HTTP/1 keep-alive would close the connection when idle
      // with streams still open.
      AcceptedConnectionChannelInitializer.removeHttp1Handlers(ctx.channel());
    }

    /**
     * Splits each Connection header value on commas and trims the tokens, so Connection: Upgrade,
     * HTTP2-Settings in one header or spread over two headers gives the same set {Upgrade,
     * HTTP2-Settings}; duplicates collapse, and a request with no Connection header gives an empty
     * set.
     */
    private static Collection<CharSequence> getConnectionHeaders(FullHttpRequest upgradeRequest) {
      List<String> connectionHeaderValues = upgradeRequest.headers().getAll(HttpHeaderNames.CONNECTION);
      HashSet<CharSequence> connectionHeaders = new HashSet<>(connectionHeaderValues.size() * 2);
      for (String connectionHeaderValue : connectionHeaderValues) {
        for (String splitValue : connectionHeaderValue.split(",")) {
          connectionHeaders.add(splitValue.trim());
        }
      }
      return connectionHeaders;
    }

    private boolean containsRequiredUpgradeHeaders(FullHttpRequest upgradeRequest) {
      final Collection<CharSequence> connectionHeaders = getConnectionHeaders(upgradeRequest);
      // For Http2ServerUpgradeCodec this is the HTTP2-Settings header name; the match below
      // ignores case, so a token http2-settings passes.
      final Collection<CharSequence> requiredConnectionHeaders = delegate.requiredUpgradeHeaders();
      // the connection header contains all the required upgrade headers
      return AsciiString.containsAllContentEqualsIgnoreCase(connectionHeaders, requiredConnectionHeaders);
    }
  }
}
