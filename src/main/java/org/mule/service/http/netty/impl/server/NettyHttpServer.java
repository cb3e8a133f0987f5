/*
 * Owns the listener registry, the event loop groups and the listening channel. start builds the
 * TLS context, binds with a one-thread boss group for accepting and a worker group for
 * connections, and records the address actually bound. stop closes the listening channel, waits
 * for open connections through the channel initializer, then shuts the groups down. start and stop
 * are synchronized on the server. The registry is handed to the channel initializer at start.
 */
package org.mule.service.http.netty.impl.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.runtime.http.api.server.ServerAddress;
import org.mule.service.http.netty.impl.server.util.DefaultServerAddress;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;
import org.mule.service.http.netty.impl.util.SslContextHelper;

/**
 * An HTTP server on the configured host and port, with TLS when the configuration has a TLS context factory. Each accepted
 * connection is set up by an {@link AcceptedConnectionChannelInitializer}; requests reach the handlers added for their paths.
 */
public class NettyHttpServer implements HttpServer {

  /**
   * How long {@link #stop()} waits for open connections to close before closing them.
   */
  private static final long CONNECTIONS_CLOSE_TIMEOUT_MILLIS = 5000;

  private final HttpServerConfiguration configuration;
  private final ExecutorService ioExecutor;
  /**
   * Created with the server and never replaced, so handlers added before start are in place for
   * the first connection.
   */
  private final HttpListenerRegistry httpListenerRegistry = new HttpListenerRegistry();
  private AcceptedConnectionChannelInitializer channelInitializer;
  private EventLoopGroup bossGroup;
  private EventLoopGroup workerGroup;
  private Channel serverChannel;
  private ServerAddress serverAddress;

  /**
   * @param ioExecutor runs the request handlers and the reading of response bodies, off the I/O threads.
   */
  public NettyHttpServer(HttpServerConfiguration configuration, ExecutorService ioExecutor) {
    this.configuration = configuration;
    this.ioExecutor = ioExecutor;
  }

  @Override
  public synchronized HttpServer start() throws IOException {
    SslContext sslContext;
    try {
      // Built from the TLS context factory and the HTTP/1 and HTTP/2 flags. A security failure is
      // rethrown as IOException before any thread group exists.
      sslContext = SslContextHelper.sslContextForServer(configuration.getTlsContextFactory(),
                                                        configuration.getHttp1Config().isEnabled(),
                                                        configuration.getHttp2Config().isEnabled());
    } catch (GeneralSecurityException e) {
      throw new IOException("Could not create the TLS context of server " + configuration.getName(), e);
    }
    channelInitializer = new AcceptedConnectionChannelInitializer(httpListenerRegistry, configuration, sslContext, ioExecutor);
    // One boss thread accepts connections; the worker group uses Netty's default thread count.
    bossGroup = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
    workerGroup = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
    ChannelFuture bind = new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
        .childHandler(channelInitializer).bind(configuration.getHost(), configuration.getPort()).awaitUninterruptibly();
    if (!bind.isSuccess()) {
      // Both groups were created before the bind, so a failed bind shuts them down before
      // throwing.
      shutDownGroups();
      throw new IOException("Could not bind server " + configuration.getName() + " to " + configuration.getHost() + ":"
          + configuration.getPort(), bind.cause());
    }
    serverChannel = bind.channel();
    InetSocketAddress boundAddress = (InetSocketAddress) serverChannel.localAddress();
    // Read from the bound channel, so a configured port of 0 is reported as the port the system
    // picked.
    serverAddress = new DefaultServerAddress(boundAddress.getAddress(), boundAddress.getPort());
    return this;
  }

  /**
   * Stops accepting connections, waits a while for the open ones to close, then closes what is left.
   */
  @Override
  public synchronized HttpServer stop() {
    // A server that was never started, or is already stopped, has no channel, and stop does
    // nothing.
    if (serverChannel != null) {
      // Closing the listening channel first stops new connections, so the count being waited on
      // can only fall.
      serverChannel.close().awaitUninterruptibly();
      // The result is not checked: after at most the timeout, shutdown goes ahead either way, and
      // shutting down the worker group closes the connections still open.
      channelInitializer.waitForConnectionsToBeClosed(configuration.getName(), CONNECTIONS_CLOSE_TIMEOUT_MILLIS,
                                                      TimeUnit.MILLISECONDS);
      shutDownGroups();
      serverChannel = null;
    }
    return this;
  }

  private void shutDownGroups() {
    // A zero quiet period and zero timeout make shutdown start at once; only the worker group's
    // termination is awaited.
    bossGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS);
    workerGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS).awaitUninterruptibly();
  }

  /**
   * @return the address the server is bound to, with the actual port; null before it starts.
   */
  @Override
  public ServerAddress getServerAddress() {
    // stop leaves this value as it was.
    return serverAddress;
  }

  @Override
  public void addRequestHandler(String path, RequestHandler requestHandler) {
    httpListenerRegistry.addRequestHandler(null, path, requestHandler);
  }

  @Override
  public void addRequestHandler(Collection<String> methods, String path, RequestHandler requestHandler) {
    httpListenerRegistry.addRequestHandler(methods, path, requestHandler);
  }
}
