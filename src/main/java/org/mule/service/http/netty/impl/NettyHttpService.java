/*
 * The host starts the service, asks it for client and server factories, and stops it. start
 * creates the IO scheduler with one thread per processor, a selector loop group of at most two
 * loops, a DNS group of one loop, and a client factory over them. Servers are made on the same
 * scheduler and are recorded so that stop can reach them. stop ends the clients first, then the
 * servers, then the loop groups, then the scheduler. start must come before the factories are used
 * and before stop, since those fields are only set there.
 */
package org.mule.service.http.netty.impl;

import static java.lang.Math.min;
import static java.lang.Runtime.getRuntime;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.mule.service.http.netty.impl.transport.NativeChannelTransportSpecifics.createLoopGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClientFactory;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerFactory;
import org.mule.service.http.netty.impl.client.NettyHttpClientFactory;
import org.mule.service.http.netty.impl.client.SharedClientEventLoopGroups;
import org.mule.service.http.netty.impl.server.NettyHttpServer;

/**
 * The HTTP service the host runtime starts, asks for clients and servers, and stops. Clients share the selector and DNS
 * event loop groups; clients and servers share the scheduler of IO tasks. Clients read the host's feature flags.
 */
public class NettyHttpService implements HttpService {

  /**
   * At most two selector loops: 8 processors give 2, a single processor gives 1.
   */
  private static final int SELECTORS_COUNT = min(getRuntime().availableProcessors(), 2);
  private static final int DNS_EVENT_LOOP_COUNT = 1;
  private static final int SHUTDOWN_TIMEOUT_SECONDS = 5;

  private final FeatureFlaggingService featureFlaggingService;
  private final List<HttpServer> servers = new CopyOnWriteArrayList<>();
  private ScheduledExecutorService ioScheduler;
  private SharedClientEventLoopGroups sharedEventLoopGroups;
  private NettyHttpClientFactory clientFactory;

  public NettyHttpService(FeatureFlaggingService featureFlaggingService) {
    this.featureFlaggingService = featureFlaggingService;
  }

  public void start() {
    ioScheduler = Executors.newScheduledThreadPool(getRuntime().availableProcessors());
    sharedEventLoopGroups = new SharedClientEventLoopGroups(createLoopGroup(SELECTORS_COUNT, null),
                                                            createLoopGroup(DNS_EVENT_LOOP_COUNT, null));
    clientFactory = new NettyHttpClientFactory(sharedEventLoopGroups, ioScheduler, featureFlaggingService);
  }

  @Override
  public HttpClientFactory getClientFactory() {
    return clientFactory;
  }

  @Override
  public HttpServerFactory getServerFactory() {
    // Each call returns a new factory, and ioScheduler is read only when a server is created.
    // Every server made through any of these factories goes into the one servers list.
    return configuration -> {
      HttpServer server = new NettyHttpServer(configuration, ioScheduler);
      servers.add(server);
      return server;
    };
  }

  /**
   * Stops every client and server made through this service, then what they share.
   */
  public void stop() {
    clientFactory.stop();
    servers.forEach(HttpServer::stop);
    servers.clear();
    // The groups are shut down only after the clients and servers that run on them. With a quiet
    // period of 0 and a timeout of SHUTDOWN_TIMEOUT_SECONDS, syncUninterruptibly waits until each
    // group has terminated.
    sharedEventLoopGroups.selectors().shutdownGracefully(0, SHUTDOWN_TIMEOUT_SECONDS, SECONDS).syncUninterruptibly();
    sharedEventLoopGroups.dns().shutdownGracefully(0, SHUTDOWN_TIMEOUT_SECONDS, SECONDS).syncUninterruptibly();
    // shutdownNow drops the tasks still queued, such as scheduled waits that have not fired yet.
    ioScheduler.shutdownNow();
  }
}
