/*
 * Copies a Netty buffer's readable bytes into a heap NIO buffer and leaves the source buffer's
 * reader index where it was.
 */
package org.mule.service.http.netty.impl.util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.nio.ByteBuffer;

public final class NettyUtils {

  private NettyUtils() {}

  /**
   * @return a copy of the readable bytes, which stays valid once the buffer is released.
   */
  public static ByteBuffer toNioBuffer(ByteBuf buf) {
    return ByteBuffer.wrap(ByteBufUtil.getBytes(buf));
  }
}
