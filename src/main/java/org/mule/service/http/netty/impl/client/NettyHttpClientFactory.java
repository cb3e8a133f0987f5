/*
 * Turns each client configuration the host passes in into a started NettyHttpClient. The name,
 * TLS, proxy, socket, pool, streaming, HTTP/1 and HTTP/2 and decompression settings are copied one
 * for one. The SSL context is built from the TLS context factory and from which HTTP versions are
 * enabled. Every client runs on the event loop groups and IO scheduler handed in by the service
 * and reads the same feature flags. The factory keeps the clients it made so that stop can end
 * them all; it does not shut down the shared groups or scheduler, which the service does after
 * calling stop.
 */
package org.mule.service.http.netty.impl.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpClientFactory;
import org.mule.service.http.netty.impl.util.SslContextHelper;

/**
 * Builds and starts the clients the host asks for, on the event loop groups and IO scheduler of the service, with the
 * host's feature flags.
 */
public class NettyHttpClientFactory implements HttpClientFactory {

  private final SharedClientEventLoopGroups sharedEventLoopGroups;
  private final ScheduledExecutorService ioTasksScheduler;
  private final FeatureFlaggingService featureFlaggingService;
  /**
   * Copy-on-write, so stop can iterate over the clients while create adds to them.
   */
  private final List<NettyHttpClient> clients = new CopyOnWriteArrayList<>();

  public NettyHttpClientFactory(SharedClientEventLoopGroups sharedEventLoopGroups, ScheduledExecutorService ioTasksScheduler,
                                FeatureFlaggingService featureFlaggingService) {
    this.sharedEventLoopGroups = sharedEventLoopGroups;
    this.ioTasksScheduler = ioTasksScheduler;
    this.featureFlaggingService = featureFlaggingService;
  }

  @Override
  public HttpClient create(HttpClientConfiguration configuration) {
    NettyHttpClient client = NettyHttpClient.builder()
        .withName(configuration.getName())
        .withSslContext(SslContextHelper.sslContextForClient(configuration.getTlsContextFactory(),
                                                             configuration.getHttp1Config().isEnabled(),
                                                             configuration.getHttp2Config().isEnabled()))
        .withProxyConfig(configuration.getProxyConfig())
        .withTcpProperties(configuration.getClientSocketProperties())
        .withMaxConnections(configuration.getMaxConnections())
        .withConnectionIdleTimeout(configuration.getConnectionIdleTimeout())
        .withUsingPersistentConnections(configuration.isUsePersistentConnections())
        .withResponseStreamingEnabled(configuration.isStreaming())
        .withResponseBufferSize(configuration.getResponseBufferSize())
        .withHttp1Config(configuration.getHttp1Config())
        .withHttp2Config(configuration.getHttp2Config())
        .withDecompressionEnabled(configuration.isDecompress())
        .withSharedEventLoopGroups(sharedEventLoopGroups)
        .withIOTasksScheduler(ioTasksScheduler)
        .withFeatureFlaggingService(featureFlaggingService)
        .build();
    // The client is started before it is recorded and returned, so the caller gets a client ready
    // to use; a client whose start throws is never recorded.
    client.start();
    clients.add(client);
    return client;
  }

  /**
   * Stops every client this factory made.
   */
  public void stop() {
    // Only the clients are stopped here. The list is then emptied, so a second stop does nothing.
    clients.forEach(NettyHttpClient::stop);
    clients.clear();
  }
}
