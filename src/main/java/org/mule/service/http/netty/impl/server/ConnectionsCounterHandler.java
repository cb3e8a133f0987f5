/*
 * Keeps a count of open channels and lets a stopping server block until that count reaches zero or
 * a timeout passes. The shared handler raises the count when it joins a pipeline, and each
 * channel's close listener lowers it. Every access to the count goes through this object's
 * monitor, which also carries the notifications.
 */
package org.mule.service.http.netty.impl.server;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the open connections of a server: one more for each pipeline it is added to, one less when that channel closes.
 */
@ChannelHandler.Sharable
public class ConnectionsCounterHandler extends ChannelHandlerAdapter {

  private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionsCounterHandler.class);

  private int openConnections;

  @Override
  public void handlerAdded(ChannelHandlerContext ctx) {
    synchronized (this) {
      openConnections++;
    }
    // The close listener wakes any waiter so that it can check the count again.
    ctx.channel().closeFuture().addListener(future -> {
      synchronized (this) {
        openConnections--;
        notifyAll();
      }
    });
  }

  /**
   * @return {@code true} once every counted connection is closed, {@code false} if some are still open after the timeout.
   */
  public synchronized boolean waitForConnectionsToBeClosed(String serverName, Long timeout, TimeUnit unit) {
    long deadline = System.nanoTime() + unit.toNanos(timeout);
    try {
      // timedWait gives up the monitor while waiting. After each wake-up the time left is taken
      // from the fixed deadline, so early or spurious wake-ups do not stretch the total wait.
      for (long left = unit.toNanos(timeout); openConnections > 0 && left > 0; left = deadline - System.nanoTime()) {
        TimeUnit.NANOSECONDS.timedWait(this, left);
      }
    } catch (InterruptedException e) {
      // An interrupt ends the wait early and keeps the thread's interrupt status; the count is
      // then judged as it stands.
      Thread.currentThread().interrupt();
    }
    if (openConnections > 0) {
      LOGGER.warn("{} connections of server {} are still open", openConnections, serverName);
      return false;
    }
    return true;
  }
}
