/*
 * Two factories fix the mode of a shareable LoggingHandler: textual instances print a message's
 * bytes as a UTF-8 string, and hex-dump instances keep the parent's format. The logger name is
 * this class's name followed by the given name, so logging can be enabled for each client or
 * server.
 */
package org.mule.service.http.netty.impl.util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.logging.ByteBufFormat;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.nio.charset.StandardCharsets;

/**
 * Logs the traffic of a channel at debug level, under the name of the client or server that owns it: as text for HTTP/1, as
 * a hex dump for binary HTTP/2 frames.
 */
@ChannelHandler.Sharable
public class HttpLoggingHandler extends LoggingHandler {

  private final boolean textual;

  private HttpLoggingHandler(String name, boolean textual) {
    super(HttpLoggingHandler.class.getName() + "." + name, LogLevel.DEBUG, textual ? ByteBufFormat.SIMPLE : ByteBufFormat.HEX_DUMP);
    this.textual = textual;
  }

  public static HttpLoggingHandler textual(String name) {
    return new HttpLoggingHandler(name, true);
  }

  public static HttpLoggingHandler hexDump(String name) {
    return new HttpLoggingHandler(name, false);
  }

  @Override
  protected String format(ChannelHandlerContext ctx, String eventName, Object arg) {
    if (!textual) {
      return super.format(ctx, eventName, arg);
    }
    // Only raw buffers and buffer holders, such as full HTTP messages, are printed as text; every
    // other event falls back to the parent's format.
    ByteBuf content = arg instanceof ByteBuf buf ? buf : arg instanceof ByteBufHolder holder ? holder.content() : null;
    if (content == null) {
      return super.format(ctx, eventName, arg);
    }
    return ctx.channel() + " " + eventName + ":\n" + content.toString(StandardCharsets.UTF_8);
  }
}
