/*
 * Both methods ask Epoll.isAvailable, so on a given platform the event loop group and the datagram
 * channel type use the same transport.
 */
package org.mule.service.http.netty.impl.transport;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.IoHandlerFactory;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollDatagramChannel;
import io.netty.channel.epoll.EpollIoHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;

import org.mule.runtime.api.scheduler.Scheduler;

/**
 * Picks the native epoll transport where the platform has it, and NIO elsewhere.
 */
public final class NativeChannelTransportSpecifics {

  private NativeChannelTransportSpecifics() {}

  /**
   * @param threads  the number of event loops.
   * @param executor runs the event loops' threads; when null the group makes its own.
   */
  public static EventLoopGroup createLoopGroup(int threads, Scheduler executor) {
    // The IO handler factory alone decides whether the loops use epoll or NIO; the group is the
    // same class either way.
    IoHandlerFactory ioHandlerFactory = Epoll.isAvailable() ? EpollIoHandler.newFactory() : NioIoHandler.newFactory();
    // With a scheduler the loops run on its threads; without one the group creates its own
    // threads.
    return executor == null ? new MultiThreadIoEventLoopGroup(threads, ioHandlerFactory)
        : new MultiThreadIoEventLoopGroup(threads, executor, ioHandlerFactory);
  }

  public static Class<? extends DatagramChannel> getDatagramChannelType() {
    return Epoll.isAvailable() ? EpollDatagramChannel.class : NioDatagramChannel.class;
  }
}
