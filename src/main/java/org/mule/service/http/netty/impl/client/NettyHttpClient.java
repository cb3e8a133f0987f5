/*
 * Builds and runs an HTTP client on Reactor Netty, holding all setup in fields that the nested
 * Builder writes into one instance before start() reads them. start() creates the connection pool,
 * the selector and DNS event loop groups, the DNS resolver and a base Reactor Netty client, then
 * wraps that base into a ReactorNettyClient for direct or configured-proxy traffic and, when a
 * proxy is configured, a second one for tunnelled hosts. Each request goes send, sendAsync,
 * doSendAsync: a client is picked per request, headers and authentication are built, and the
 * result is relayed with the caller's MDC restored. stop() releases pool, loops, schedulers and
 * resolver, so calls must run in the order build, start, requests, stop.
 */
package org.mule.service.http.netty.impl.client;

import static io.netty.channel.ChannelOption.SO_KEEPALIVE;
import static io.netty.channel.ChannelOption.TCP_NODELAY;
import static io.netty.handler.codec.http.HttpObjectDecoder.DEFAULT_MAX_HEADER_SIZE;
import static java.lang.Boolean.getBoolean;
import static java.lang.Math.min;
import static java.lang.Runtime.getRuntime;
import static java.util.Objects.requireNonNull;
import static org.mule.runtime.api.config.MuleRuntimeFeature.FILTER_SENSITIVE_HEADERS_ON_REDIRECT;
import static org.mule.runtime.api.config.MuleRuntimeFeature.NTLM_AVOID_SEND_PAYLOAD_ON_TYPE_1;
import static org.mule.service.http.netty.impl.client.proxy.ProxyPipelineConfigurer.isNonProxyHost;
import static org.mule.service.http.netty.impl.transport.NativeChannelTransportSpecifics.createLoopGroup;
import static org.mule.service.http.netty.impl.transport.NativeChannelTransportSpecifics.getDatagramChannelType;
import static org.slf4j.LoggerFactory.getLogger;
import static reactor.core.scheduler.Schedulers.fromExecutorService;
import static reactor.netty.http.HttpProtocol.H2;
import static reactor.netty.http.HttpProtocol.H2C;
import static reactor.netty.http.HttpProtocol.HTTP11;

import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;
import io.netty.resolver.AddressResolverGroup;
import io.netty.resolver.dns.DefaultDnsCache;
import io.netty.resolver.dns.DnsAddressResolverGroup;
import io.netty.resolver.dns.DnsNameResolverBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;

import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.http.api.Http1ProtocolConfig;
import org.mule.runtime.http.api.Http2ProtocolConfig;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.sse.client.SseSource;
import org.mule.runtime.http.api.sse.client.SseSourceConfig;
import org.mule.runtime.http.api.tcp.TcpClientSocketProperties;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.service.http.common.client.sse.DefaultSseSource;
import org.mule.service.http.netty.impl.client.auth.AuthClientHandler;
import org.mule.service.http.netty.impl.client.auth.AuthenticationEngine;
import org.mule.service.http.netty.impl.client.proxy.ProxyPipelineConfigurer;
import org.mule.service.http.netty.impl.util.HttpLoggingHandler;
import org.mule.service.http.netty.impl.util.HttpUtils;
import org.mule.service.http.netty.impl.util.MuleToNettyUtils;
import org.slf4j.Logger;
import org.slf4j.MDC;

import reactor.netty.http.Http2SettingsSpec;
import reactor.netty.http.client.Http2AllocationStrategy;
import reactor.netty.resources.ConnectionProvider;
import reactor.netty.tcp.SslProvider;

/**
 * Its configuration is fixed when start() runs; changing builder values afterwards does not
 * rebuild the pool, loops or Reactor Netty clients already created.
 */
public class NettyHttpClient implements HttpClient {

  private static final Logger LOGGER = getLogger(NettyHttpClient.class);
  /**
   * Selector loop count when the builder gives none: the processor count capped at two, so 8 cores
   * give 2 and 1 core gives 1.
   */
  private static final int DEFAULT_SELECTORS_COUNT = min(getRuntime().availableProcessors(), 2);
  static final int CLIENT_DNS_EVENT_LOOP_COUNT = 1;
  /**
   * Only the HTTP/1 pool uses this, and only when maxConnections is positive; a request waiting
   * longer than 100 ms for a pooled connection fails.
   */
  private static final Duration PENDING_ACQUIRE_TIMEOUT = Duration.ofMillis(100L);
  /**
   * Timeout passed, with a zero quiet period, to shutdownGracefully for the event loop groups this
   * client created itself; shared groups are never shut down here.
   */
  private static final int GRACEFUL_SHUTDOWN_WAIT = 5000;
  /**
   * Connect timeout used when the configured one is negative; proxyHandshakeTimeoutMillis turns
   * this exact value into 0 for the proxy handshake.
   */
  private static final Integer FOREVER = Integer.MAX_VALUE - 1;

  /**
   * Stored by withMaxConnections for any non-positive value and used as the HTTP/1 pool size when
   * maxConnections is not positive.
   */
  private static final int MAX_CONNECTIONS_UNLIMITED = Integer.MAX_VALUE;

  private static final String CONNECTION_BACKGROUND_EVICTOR = "connection-evictor";
  /**
   * Interval in milliseconds between background evictions of idle pooled connections; eviction
   * only runs when connectionIdleTimeout is positive.
   */
  public static final long EVICT_IN_BACKGROUND_AFTER = 10L;

  private static final int HTTP2_MIN_CONNECTIONS = 1;
  /**
   * Stream limit per HTTP/2 connection in the pool's allocation strategy when Http2ProtocolConfig
   * gives no maximum.
   */
  private static final long HTTP2_DEFAULT_MAX_CONCURRENT_STREAMS = 100;

  private SslContext sslContext;
  private int connectionIdleTimeout;
  private boolean usePersistentConnections;

  /**
   * Base client carrying the pool, pipeline hooks, TCP options, protocols, header size limit and
   * TLS; configureProxy derives every proxied client from it, so it must be set before
   * configureProxy runs.
   */
  private reactor.netty.http.client.HttpClient noProxyHttpClient;
  private ReactorNettyClient reactorNettyClient;
  /**
   * Set only when a proxy is configured; it differs from reactorNettyClient only in its resolver
   * group.
   */
  private ReactorNettyClient tunnelReactorNettyClient;

  /**
   * Anonymous instance relying on the interface's default methods until the builder supplies a
   * provider.
   */
  private WebSocketsProvider webSocketsProvider = new WebSocketsProvider() {};
  private int maxConnections;

  private int selectorsCount = DEFAULT_SELECTORS_COUNT;
  /**
   * Default supplier yields null; it is only called when no shared event loop groups are set.
   */
  private Supplier<Scheduler> selectorsSchedulerSupplier = () -> null;
  private Scheduler selectorsScheduler;
  private Supplier<Scheduler> dnsSchedulerSupplier = () -> null;
  private Scheduler dnsScheduler;
  private int dnsEventLoopCount = CLIENT_DNS_EVENT_LOOP_COUNT;
  /**
   * Runs eviction, the expect-continue handler's tasks and the relay of failed responses; it is
   * not created or stopped here.
   */
  private ScheduledExecutorService ioTasksScheduler;
  /**
   * Reads the streams of the open SSE sources, a thread each for as long as it is open, so that they
   * hold none of the IO tasks scheduler's threads that other work needs.
   */
  private ExecutorService sseReaders;

  /**
   * Client-wide proxy, used when a request's options carry none.
   */
  private ProxyConfig proxyConfig;

  // Users can override these limits by setting the corresponding system properties.
  private static final int MAX_NUM_HEADERS_DEFAULT = 100;
  private static final String MAX_CLIENT_REQUEST_HEADERS_KEY = "mule.http.MAX_CLIENT_REQUEST_HEADERS";
  private static int MAX_CLIENT_REQUEST_HEADERS;
  private static final String MAX_RESPONSE_HEADER_SECTION_SIZE_KEY = "mule.http.client.headerSectionSize";
  private static int MAX_RESPONSE_HEADER_SECTION_SIZE;
  private static final int RESPONSE_BUFFER_SIZE_UNSET = -1;
  /**
   * 10 KiB, that is 10240 bytes, used when withResponseBufferSize gets the unset marker -1.
   */
  private static final int RESPONSE_BUFFER_SIZE_DEFAULT = 10 * 1024;
  private int responseBufferHighWatermark = RESPONSE_BUFFER_SIZE_DEFAULT;
  /**
   * When set, start takes its selector and DNS groups instead of creating loops, and stop leaves
   * them running.
   */
  private SharedClientEventLoopGroups sharedEventLoopGroups;
  private EventLoopGroup selectorsGroup;
  private EventLoopGroup dnsEventLoopGroup;
  private AddressResolverGroup<InetSocketAddress> resolverGroup;
  /**
   * Builds the resolver group from the prepared DNS builder; the constructor defaults it to a
   * DnsAddressResolverGroup.
   */
  private Function<DnsNameResolverBuilder, AddressResolverGroup<InetSocketAddress>> dnsResolverGroupFactory;
  private ConnectionProvider connectionProvider;

  private boolean responseStreamingEnabled = false;

  private String name;
  private Http1ProtocolConfig http1Config = new Http1ProtocolConfig(true);
  private Http2ProtocolConfig http2Config = new Http2ProtocolConfig(false);
  private TcpClientSocketProperties tcpProperties = TcpClientSocketProperties.builder().build();
  /**
   * Default reports every feature as disabled.
   */
  private FeatureFlaggingService featureFlaggingService = feature -> false;
  private static final String DEFAULT_DECOMPRESS_KEY = "mule.http.client.decompress";
  private static boolean DEFAULT_DECOMPRESS;
  /**
   * Taken from the static default when the instance is constructed, so refreshSystemProperties
   * only changes this for clients built afterwards.
   */
  private boolean decompressionEnabled = getDefaultDecompression();
  private boolean filterSensitiveHeadersOnRedirect;
  /**
   * Null means start takes the value from the feature flag; a builder call sets it and then wins
   * over the flag.
   */
  private Boolean filterSensitiveHeadersOnRedirectOverride;

  private boolean ntlmAvoidSendPayloadOnType1;

  /**
   * Null leaves Netty's default allocator in place, since configureTcpOptions sets ALLOCATOR only
   * when this is non-null.
   */
  private ByteBufAllocator allocator;

  static {
    // The three statics it sets have no initializers of their own, so the values read here are not
    // overwritten by later static initialization.
    refreshSystemProperties();
  }

  private NettyHttpClient() {
    // Only Builder calls this constructor.
    dnsResolverGroupFactory = (dnsNameResolverBuilder) -> new DnsAddressResolverGroup(dnsNameResolverBuilder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Steps run in dependency order: the pool and selector group must exist before the Reactor
   * client is created on them, resolverGroup before configureProxy compares against it,
   * noProxyHttpClient before configureProxy derives from it, and both feature flags before the
   * ReactorNettyClient instances take them.
   */
  public void start() {
    connectionProvider = getConnectionProvider();
    // Created here, so sseSource called before start passes null readers to DefaultSseSource.
    sseReaders = Executors.newCachedThreadPool();
    if (sharedEventLoopGroups != null) {
      selectorsGroup = sharedEventLoopGroups.selectors();
    } else {
      selectorsScheduler = selectorsSchedulerSupplier.get();
      selectorsGroup = createLoopGroup(selectorsCount, selectorsScheduler);
    }
    resolverGroup = initializeResolverGroup();
    reactor.netty.http.client.HttpClient httpClient = reactor.netty.http.client.HttpClient.create(connectionProvider)
        .runOn(selectorsGroup)
        .doOnChannelInit((observer, channel, remoteAddress) -> initClientChannelPipeline(channel))
        .followRedirect(true)
        .resolver(resolverGroup);

    httpClient = configureTcpOptions(httpClient);
    httpClient = configureSupportedProtocols(httpClient);
    httpClient = configureResponseDecoder(httpClient);

    // TLS is applied only with an SSL context; configureSupportedProtocols reads the same field to
    // choose between H2 and H2C.
    if (sslContext != null) {
      httpClient = httpClient.secure(SslProvider.builder().sslContext(sslContext).build());
    }
    noProxyHttpClient = httpClient;
    filterSensitiveHeadersOnRedirect = filterSensitiveHeadersOnRedirectOverride != null ? filterSensitiveHeadersOnRedirectOverride
        : featureFlaggingService.isEnabled(FILTER_SENSITIVE_HEADERS_ON_REDIRECT);
    ntlmAvoidSendPayloadOnType1 = featureFlaggingService.isEnabled(NTLM_AVOID_SEND_PAYLOAD_ON_TYPE_1);
    reactorNettyClient = new ReactorNettyClient(name, configureProxy(proxyConfig, resolverGroup), ioTasksScheduler,
                                                responseStreamingEnabled, filterSensitiveHeadersOnRedirect,
                                                responseBufferHighWatermark, ntlmAvoidSendPayloadOnType1);
    // The tunnel client swaps the DNS group for an InetNoopAddressResolverGroup that resolves only
    // the non-proxy hosts, which a redirect can lead to. resolverGroupForRequest picks
    // InetNoopAddressResolverGroup.INSTANCE for hosts that go through the proxy, so
    // reactorNettyClientForRequest can tell these hosts by identity.
    tunnelReactorNettyClient =
        proxyConfig != null ? new ReactorNettyClient(name,
                                                     configureProxy(proxyConfig,
                                                                    new InetNoopAddressResolverGroup(proxyConfig.getNonProxyHosts(),
                                                                                                     resolverGroup)),
                                                     ioTasksScheduler, responseStreamingEnabled,
                                                     filterSensitiveHeadersOnRedirect, responseBufferHighWatermark,
                                                     ntlmAvoidSendPayloadOnType1)
            : null;
  }

  /**
   * Adds this client's handlers to a new channel's pipeline. Netty's addBefore and addAfter throw
   * when the named handler is absent, so this relies on the Reactor Netty handler names being
   * present.
   */
  private void initClientChannelPipeline(Channel channel) {
    // With HTTP/2 enabled traffic is logged as a hex dump, otherwise as text.
    HttpLoggingHandler wireLogger = http2Config.isEnabled() ? HttpLoggingHandler.hexDump(name) : HttpLoggingHandler.textual(name);
    // With TLS the logger goes right after the SSL reader handler; without it, first in the
    // pipeline.
    if (channel.pipeline().names().contains("reactor.left.sslReader")) {
      channel.pipeline().addAfter("reactor.left.sslReader", "Client HTTP Logging", wireLogger);
    } else {
      channel.pipeline().addFirst("Client HTTP Logging", wireLogger);
    }
    // Each addBefore inserts just in front of the bridge, so the final order is expect-continue,
    // auth, redirect method change, content-length removal, then decompression, and then the
    // bridge.
    channel.pipeline().addBefore("reactor.right.reactiveBridge", "100ContinueClientHandler",
                                 new ClientExpectContinueHandler(ioTasksScheduler));
    channel.pipeline().addBefore("reactor.right.reactiveBridge", "authClientHandler",
                                 new AuthClientHandler(name));
    channel.pipeline().addBefore("reactor.right.reactiveBridge", "RedirectMethodChangeHandler", new RedirectMethodChangeHandler());
    channel.pipeline().addBefore("reactor.right.reactiveBridge", "removeContentLengthHandler", new RemoveContentLengthHandler());
    if (decompressionEnabled) {
      channel.pipeline().addBefore("reactor.right.reactiveBridge", "decompress",
                                   new HttpContentDecompressor());
    }
    // Added last, behind the bridge, in contrast to the handlers above.
    channel.pipeline().addLast("persistentConnectionsHandler",
                               new MulePersistentConnectionsHandler(this.usePersistentConnections));

    // Only TLS channels that also carry an HTTP/2 multiplex handler or an HTTP/2-or-HTTP/1.1 codec
    // get the close-notify handler, placed right after the SSL handler.
    if (channel.pipeline().get("reactor.left.sslReader") != null
        && (channel.pipeline().get("reactor.left.h2MultiplexHandler") != null ||
            channel.pipeline().get("reactor.left.h2OrHttp11Codec") != null)) {

      channel.pipeline().addAfter("reactor.left.sslHandler", "h2SslCloseNotifyHandler",
                                  new Http2SslCloseNotifyEventHandler());
    }
  }

  /**
   * Builds the shared pool. HTTP/2 uses an allocation strategy bounded by
   * getEffectiveMaxConnections; HTTP/1 sets the connection count directly and limits waiting
   * acquirers only when maxConnections is positive. withMaxConnections(0) stores
   * Integer.MAX_VALUE, which is positive, so that path sets a pending limit of Integer.MAX_VALUE
   * with the 100 ms timeout too.
   */
  private ConnectionProvider getConnectionProvider() {
    int effectiveMaxConnections = getEffectiveMaxConnections();
    // connectionIdleTimeout is taken as milliseconds here and for maxIdleTime below.
    var idleTimeout = Duration.ofMillis(connectionIdleTimeout);
    var poolBuilder = ConnectionProvider.builder("HttpConnectionProvider").maxIdleTime(idleTimeout);

    if (http2Config.isEnabled()) {
      long maxConcurrentStreams = http2Config.getMaxConcurrentStreams().orElse(HTTP2_DEFAULT_MAX_CONCURRENT_STREAMS);
      Http2AllocationStrategy http2Strategy = Http2AllocationStrategy.builder()
          .maxConnections(effectiveMaxConnections)
          .maxConcurrentStreams(maxConcurrentStreams)
          .minConnections(HTTP2_MIN_CONNECTIONS)
          .build();
      poolBuilder = poolBuilder.allocationStrategy(http2Strategy);
    } else {
      poolBuilder = poolBuilder.maxConnections(maxConnections > 0 ? maxConnections : MAX_CONNECTIONS_UNLIMITED);
      if (maxConnections > 0) {
        poolBuilder = poolBuilder.pendingAcquireMaxCount(maxConnections)
            .pendingAcquireTimeout(PENDING_ACQUIRE_TIMEOUT);
      }
    }
    // Background eviction runs on ioTasksScheduler, which must therefore be set before start when
    // the idle timeout is positive.
    if (connectionIdleTimeout > 0) {
      reactor.core.scheduler.Scheduler evictionExecutor =
          fromExecutorService(ioTasksScheduler, CONNECTION_BACKGROUND_EVICTOR);
      poolBuilder = poolBuilder.evictInBackground(Duration.ofMillis(EVICT_IN_BACKGROUND_AFTER),
                                                  evictionExecutor);
    }
    return poolBuilder.build();
  }

  /**
   * Only the HTTP/2 pool uses this; for example Integer.MAX_VALUE becomes 500 while 50 stays 50.
   */
  private int getEffectiveMaxConnections() {
    if (http2Config.isEnabled() && (maxConnections == MAX_CONNECTIONS_UNLIMITED)) {
      // With HTTP/2 enabled, an unlimited max connections setting is capped at 500.
      return 500;
    }
    return maxConnections;
  }

  /**
   * Socket options whose property is null are left unset; connect timeout, keep-alive and no-delay
   * are set on every client.
   */
  private reactor.netty.http.client.HttpClient configureTcpOptions(reactor.netty.http.client.HttpClient httpClient) {
    if (tcpProperties.getClientTimeout() != null) {
      httpClient = httpClient.option(ChannelOption.SO_TIMEOUT, tcpProperties.getClientTimeout());
    }
    if (tcpProperties.getSendBufferSize() != null) {
      httpClient = httpClient.option(ChannelOption.SO_SNDBUF, tcpProperties.getSendBufferSize());
    }
    if (tcpProperties.getReceiveBufferSize() != null) {
      httpClient = httpClient.option(ChannelOption.SO_RCVBUF, tcpProperties.getReceiveBufferSize());
    }
    if (tcpProperties.getLinger() != null) {
      httpClient = httpClient.option(ChannelOption.SO_LINGER, tcpProperties.getLinger());
    }
    if (allocator != null) {
      httpClient = httpClient.option(ChannelOption.ALLOCATOR, allocator);
    }

    return httpClient
        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, calculateConnectionTimeout())
        .option(SO_KEEPALIVE, tcpProperties.getKeepAlive())
        .option(TCP_NODELAY, tcpProperties.getSendTcpNoDelay());
  }

  /**
   * Connect timeout for the proxy handshake: configured -1 becomes FOREVER and then 0 here, while
   * 30000 stays 30000.
   */
  private int proxyHandshakeTimeoutMillis() {
    Integer connectionTimeout = calculateConnectionTimeout();
    return connectionTimeout.equals(FOREVER) ? 0 : connectionTimeout;
  }

  /**
   * Any negative configured value maps to FOREVER; zero and positive values pass through
   * unchanged.
   */
  private Integer calculateConnectionTimeout() {
    Integer configuredValue = tcpProperties.getConnectionTimeout();
    if (configuredValue < 0) {
      return FOREVER;
    } else {
      return configuredValue;
    }
  }

  /**
   * Chooses protocols from TLS presence and enabled versions: TLS with both gives H2 and HTTP11,
   * TLS with HTTP/2 only gives H2, plain with both gives H2C and HTTP11, plain with HTTP/2 only
   * gives H2C, and every case with HTTP/2 disabled gives HTTP11. Both disabled throws, so start
   * fails before any ReactorNettyClient exists.
   */
  private reactor.netty.http.client.HttpClient configureSupportedProtocols(reactor.netty.http.client.HttpClient httpClient) {
    if (!http1Config.isEnabled() && !http2Config.isEnabled()) {
      throw new IllegalArgumentException("Both HTTP/1 and HTTP/2 are disabled");
    }

    if (sslContext != null && http1Config.isEnabled() && http2Config.isEnabled()) {
      return httpClient.protocol(H2, HTTP11)
          .http2Settings(this::configHttp2Settings);
    }
    if (sslContext != null && !http1Config.isEnabled() && http2Config.isEnabled()) {
      return httpClient.protocol(H2)
          .http2Settings(this::configHttp2Settings);
    }
    if (sslContext == null && http1Config.isEnabled() && http2Config.isEnabled()) {
      return httpClient.protocol(H2C, HTTP11)
          .http2Settings(this::configHttp2Settings);
    }
    if (sslContext == null && !http1Config.isEnabled() && http2Config.isEnabled()) {
      return httpClient.protocol(H2C)
          .http2Settings(this::configHttp2Settings);
    }
    return httpClient.protocol(HTTP11);
  }

  private reactor.netty.http.client.HttpClient configureResponseDecoder(reactor.netty.http.client.HttpClient httpClient) {
    // The limit comes from the system property, or Netty's default header size when it is unset.
    return httpClient.httpResponseDecoder(spec -> spec.maxHeaderSize(MAX_RESPONSE_HEADER_SECTION_SIZE));
  }

  /**
   * Reuses the base client when handed this client's own resolver group, compared by identity, and
   * otherwise derives one with the given resolver. A new ProxyPipelineConfigurer is built per
   * channel, told to tunnel when the pipeline already holds an SslHandler, that is, for TLS
   * targets.
   */
  private reactor.netty.http.client.HttpClient configureProxy(ProxyConfig proxyConfig,
                                                              AddressResolverGroup<InetSocketAddress> resolver) {
    reactor.netty.http.client.HttpClient baseClient =
        resolver == resolverGroup ? noProxyHttpClient : this.noProxyHttpClient.resolver(resolver);
    return baseClient.doOnChannelInit((observer, channel, remoteAddress) -> {
      final boolean useTunnelingProxy = channel.pipeline().get(SslHandler.class) != null;
      new ProxyPipelineConfigurer(proxyConfig,
                                  proxyHandshakeTimeoutMillis()).configurePipeline(channel.pipeline(),
                                                                                   remoteAddress,
                                                                                   useTunnelingProxy);
    });
  }

  /**
   * Only values present in the HTTP/2 config are copied; absent ones keep the library defaults.
   */
  private void configHttp2Settings(Http2SettingsSpec.Builder http2Settings) {
    http2Config.getHeaderTableSize().ifPresent(http2Settings::headerTableSize);
    http2Config.getMaxConcurrentStreams().ifPresent(http2Settings::maxConcurrentStreams);
    http2Config.getInitialWindowSize().ifPresent(http2Settings::initialWindowSize);
    http2Config.getMaxFrameSize().ifPresent(http2Settings::maxFrameSize);
    http2Config.getMaxHeaderListSize().ifPresent(http2Settings::maxHeaderListSize);
  }

  /**
   * Takes the DNS loops from the shared groups or creates them, then binds the resolver builder to
   * one loop picked by next(), with the OPT record enabled and a default cache. A factory
   * returning null fails start with a NullPointerException.
   */
  private AddressResolverGroup<InetSocketAddress> initializeResolverGroup() {
    LOGGER.debug("Initializing DNS resolver for direct connections");

    if (sharedEventLoopGroups != null) {
      dnsEventLoopGroup = sharedEventLoopGroups.dns();
    } else {
      dnsScheduler = dnsSchedulerSupplier.get();
      dnsEventLoopGroup = createLoopGroup(dnsEventLoopCount, dnsScheduler);
    }

    final DnsNameResolverBuilder dnsNameResolverBuilder = new DnsNameResolverBuilder(dnsEventLoopGroup.next())
        .datagramChannelType(getDatagramChannelType())
        .optResourceEnabled(true)
        .resolveCache(new DefaultDnsCache());
    return requireNonNull(dnsResolverGroupFactory.apply(dnsNameResolverBuilder),
                          "dnsResolverGroupFactory returned null");
  }

  public AddressResolverGroup<InetSocketAddress> getResolverGroup() {
    return resolverGroup;
  }

  /**
   * Returns InetNoopAddressResolverGroup.INSTANCE when a proxy applies and the host is not one of
   * its non-proxy hosts, otherwise this client's resolver; callers compare the result by identity.
   */
  public AddressResolverGroup<InetSocketAddress> resolverGroupForRequest(ProxyConfig effectiveProxy, URI uri) {
    if (effectiveProxy != null
        && !isNonProxyHost(effectiveProxy.getNonProxyHosts(), uri.getHost())) {
      return InetNoopAddressResolverGroup.INSTANCE;
    }

    return resolverGroup;
  }

  /**
   * Releases in order: SSE readers, then the pool, whose disposal blocks until done, then the
   * selector loops and scheduler, the DNS loops and scheduler, and the resolver group. Each field
   * is nulled after release, so a second call does nothing.
   */
  public void stop() {
    if (sseReaders != null) {
      // Interrupted, the readers of the sources still open stop and close their streams.
      sseReaders.shutdownNow();
      sseReaders = null;
    }
    if (connectionProvider != null) {
      connectionProvider.disposeLater().block();
      connectionProvider = null;
    }
    if (selectorsGroup != null) {
      // Shared groups are only dropped, not shut down, because other clients keep using them.
      if (sharedEventLoopGroups == null) {
        selectorsGroup.shutdownGracefully(0, GRACEFUL_SHUTDOWN_WAIT, TimeUnit.SECONDS).syncUninterruptibly();
      }
      selectorsGroup = null;
    }
    if (selectorsScheduler != null) {
      selectorsScheduler.stop();
      selectorsScheduler = null;
    }
    if (dnsEventLoopGroup != null) {
      if (sharedEventLoopGroups == null) {
        dnsEventLoopGroup.shutdownGracefully(0, GRACEFUL_SHUTDOWN_WAIT, TimeUnit.SECONDS).syncUninterruptibly();
      }

      dnsEventLoopGroup = null;
    }
    if (dnsScheduler != null) {
      dnsScheduler.stop();
      dnsScheduler = null;
    }
    if (resolverGroup != null) {
      // Closing the group closes its resolvers and their channels, which a shared DNS group keeps.
      resolverGroup.close();
      resolverGroup = null;
    }
  }

  /**
   * Blocks on sendAsync. IOException and TimeoutException causes are rethrown as they are; any
   * other cause, such as the header limit error, is wrapped in an IOException. An interrupt
   * restores the thread's flag before throwing.
   */
  @Override
  public HttpResponse send(HttpRequest request, HttpRequestOptions options) throws IOException, TimeoutException {
    try {
      return sendAsync(request, options).get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    } catch (ExecutionException e) {
      final Throwable cause = e.getCause();
      if (cause instanceof IOException ioCause) {
        throw ioCause;
      }
      if (cause instanceof TimeoutException timeoutCause) {
        throw timeoutCause;
      }
      throw new IOException(cause.getMessage(), cause);
    }
  }

  @Override
  public CompletableFuture<HttpResponse> sendAsync(HttpRequest request, HttpRequestOptions options) {
    // Anything doSendAsync throws, such as the header limit error, becomes a failed future instead
    // of being thrown to the caller.
    try {
      return doSendAsync(request, options);
    } catch (Throwable t) {
      final CompletableFuture<HttpResponse> errorFuture = new CompletableFuture<>();
      errorFuture.completeExceptionally(t);
      return errorFuture;
    }
  }

  @Override
  public SseSource sseSource(SseSourceConfig config) {
    if (!responseStreamingEnabled) {
      throw new IllegalStateException("SSE source requires streaming enabled for client '%s'".formatted(name));
    }
    return new DefaultSseSource(config, this, sseReaders);
  }

  @Override
  public CompletableFuture<WebSocket> openWebSocket(HttpRequest request, String socketId, WebSocketCallback callback) {
    // Passes this client's SSL context so the provider can open secure sockets.
    return webSocketsProvider.openWebSocket(request, socketId, callback, sslContext);
  }

  @Override
  public CompletableFuture<WebSocket> openWebSocket(HttpRequest request, HttpRequestOptions requestOptions, String socketId,
                                                    WebSocketCallback callback) {
    return webSocketsProvider.openWebSocket(request, requestOptions, socketId, callback, sslContext);
  }

  /**
   * A proxy in the request options builds a new ReactorNettyClient for this call alone, with a
   * resolver chosen for the host. Otherwise the tunnel client is used when a client-wide proxy
   * exists and resolverGroupForRequest returns the no-op instance for the host, and the default
   * client in every other case.
   */
  public ReactorNettyClient reactorNettyClientForRequest(HttpRequestOptions options, URI authUri) {
    return options.getProxyConfig().map(proxyCfg -> new ReactorNettyClient(name,
                                                                           configureProxy(proxyCfg,
                                                                                          resolverGroupForRequest(proxyCfg,
                                                                                                                  authUri)),
                                                                           this.ioTasksScheduler, responseStreamingEnabled,
                                                                           filterSensitiveHeadersOnRedirect,
                                                                           responseBufferHighWatermark,
                                                                           ntlmAvoidSendPayloadOnType1))
        .orElseGet(() -> tunnelReactorNettyClient != null
            && resolverGroupForRequest(proxyConfig, authUri) == InetNoopAddressResolverGroup.INSTANCE
                ? tunnelReactorNettyClient
                : reactorNettyClient);
  }

  /**
   * The URI with query parameters drives both the client choice and the authentication engine,
   * which is built per request and also handed to the request client.
   */
  public CompletableFuture<HttpResponse> doSendAsync(HttpRequest request, HttpRequestOptions options) {

    final URI authUri = HttpUtils.uriWithQueryParams(request);

    final ReactorNettyClient requestClient = reactorNettyClientForRequest(options, authUri);

    // Authentication stuff
    final Optional<HttpAuthentication> authentication = options.getAuthentication();
    AuthenticationEngine authHeadersProvider = authentication
        .map(httpAuthentication -> new AuthenticationEngine(httpAuthentication, authUri, request.getMethod())).orElse(null);

    // May throw when the request has too many headers; sendAsync turns that into a failed future.
    final HttpHeaders headers = constructHeaders(options, request, authHeadersProvider);

    CompletableFuture<HttpResponse> result = requestClient.sendAsyncRequest(request, options, headers, authHeadersProvider);
    final CompletableFuture<HttpResponse> returnableFuture = new CompletableFuture<>();
    // Captured on the calling thread so completion can run under the caller's MDC.
    final Map<String, String> propagatedMdc = MDC.getCopyOfContextMap();

    // Failures are completed on the IO tasks scheduler, successes on the completing thread,
    // both with the caller's MDC restored.
    result.whenComplete((response, exception) -> {
      if (exception != null) {
        ioTasksScheduler.execute(() -> {
          withMDC(() -> returnableFuture.completeExceptionally(exception), propagatedMdc);
        });
      } else {
        withMDC(() -> returnableFuture.complete(response), propagatedMdc);
      }
    });

    return returnableFuture;
  }

  /**
   * Installs the given MDC for the task, then puts back the map the running thread had before.
   */
  private void withMDC(Runnable task, Map<String, String> propagatedMdc) {
    final Map<String, String> overriddenMDC = MDC.getCopyOfContextMap();
    MDC.setContextMap(propagatedMdc);
    task.run();
    MDC.setContextMap(overriddenMDC);
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * The limit check runs before authentication headers are added, so they do not count: with a
   * limit of 100, a request with 100 headers passes and then grows to 101.
   */
  private HttpHeaders constructHeaders(HttpRequestOptions options, HttpRequest request, AuthenticationEngine authEngine) {
    HttpHeaders headers = new DefaultHttpHeaders();
    MuleToNettyUtils.addAllRequestHeaders(request, headers, request.getUri());
    checkMaxRequestHeadersLimit(headers);
    if (options.getAuthentication().isPresent()) {
      headers.add(authEngine.getAuthHeaders(headers));
    }
    return headers;
  }

  /**
   * Counts headers.size() against the limit, which includes the default headers that
   * addAllRequestHeaders added.
   */
  private static void checkMaxRequestHeadersLimit(HttpHeaders headers) {
    if (headers.size() > MAX_CLIENT_REQUEST_HEADERS) {
      LOGGER.warn("Exceeded max client request headers limit: {}. Current header count (including default headers): {}",
                  MAX_CLIENT_REQUEST_HEADERS, headers.entries().size());
      throw new IllegalArgumentException("Exceeded max client request headers limit: " + MAX_CLIENT_REQUEST_HEADERS);
    }
  }

  /**
   * Rereads the three properties. The request header limit applies from the next request, the
   * header section size to clients started afterwards, and the decompression default to clients
   * constructed afterwards. Boolean.getBoolean is true only for the text "true", in any case.
   */
  public static void refreshSystemProperties() {
    MAX_CLIENT_REQUEST_HEADERS = Integer.getInteger(MAX_CLIENT_REQUEST_HEADERS_KEY, MAX_NUM_HEADERS_DEFAULT);
    MAX_RESPONSE_HEADER_SECTION_SIZE = Integer.getInteger(MAX_RESPONSE_HEADER_SECTION_SIZE_KEY, DEFAULT_MAX_HEADER_SIZE);
    DEFAULT_DECOMPRESS = getBoolean(DEFAULT_DECOMPRESS_KEY);
  }

  public int getResponseBufferHighWatermark() {
    return responseBufferHighWatermark;
  }

  public ByteBufAllocator getAllocator() {
    return allocator;
  }

  public static int getMaxClientRequestHeaders() {
    return MAX_CLIENT_REQUEST_HEADERS;
  }

  private static boolean getDefaultDecompression() {
    return DEFAULT_DECOMPRESS;
  }

  /**
   * Writes every setting into one instance; build returns that same instance each time, so later
   * calls still change it, and start must be called separately.
   */
  public static class Builder {

    private final NettyHttpClient product;

    private Builder() {
      product = new NettyHttpClient();
    }

    public NettyHttpClient build() {
      return product;
    }

    public Builder withName(String name) {
      product.name = name;
      return this;
    }

    public Builder withSslContext(SslContext sslContext) {
      product.sslContext = sslContext;
      return this;
    }

    public Builder withConnectionIdleTimeout(int connectionIdleTimeout) {
      product.connectionIdleTimeout = connectionIdleTimeout;
      return this;
    }

    public Builder withUsingPersistentConnections(boolean usePersistentConnections) {
      product.usePersistentConnections = usePersistentConnections;
      return this;
    }

    public Builder withMaxConnections(int maxConnections) {
      // Any non-positive value means no limit.
      product.maxConnections = maxConnections > 0 ? maxConnections : MAX_CONNECTIONS_UNLIMITED;
      return this;
    }

    public Builder withWebSocketsProvider(WebSocketsProvider webSocketsProvider) {
      product.webSocketsProvider = webSocketsProvider;
      return this;
    }

    /**
     * Package-private, so shared groups can only be set from this package.
     */
    Builder withSharedEventLoopGroups(SharedClientEventLoopGroups sharedEventLoopGroups) {
      product.sharedEventLoopGroups = sharedEventLoopGroups;
      return this;
    }

    public Builder withSelectorsScheduler(Supplier<Scheduler> selectorsScheduler) {
      product.selectorsSchedulerSupplier = selectorsScheduler;
      return this;
    }

    public Builder withDnsScheduler(Supplier<Scheduler> dnsScheduler) {
      product.dnsSchedulerSupplier = dnsScheduler;
      return this;
    }

    public Builder withSelectorsCount(int selectorsCount) {
      product.selectorsCount = selectorsCount;
      return this;
    }

    public Builder withProxyConfig(ProxyConfig proxyConfig) {
      product.proxyConfig = proxyConfig;
      return this;
    }

    public Builder withIOTasksScheduler(ScheduledExecutorService ioTasksScheduler) {
      product.ioTasksScheduler = ioTasksScheduler;
      return this;
    }

    public Builder withDnsEventLoopCount(int dnsEventLoopCount) {
      product.dnsEventLoopCount = dnsEventLoopCount;
      return this;
    }

    public Builder withDnsResolverGroupFactory(Function<DnsNameResolverBuilder, AddressResolverGroup<InetSocketAddress>> resolverGroupFactory) {
      // Null is rejected here so start never calls a null factory.
      product.dnsResolverGroupFactory = requireNonNull(resolverGroupFactory, "resolverGroupFactory cannot be null");
      return this;
    }

    public Builder withResponseStreamingEnabled(boolean responseStreamingEnabled) {
      product.responseStreamingEnabled = responseStreamingEnabled;
      return this;
    }

    public Builder withResponseBufferSize(int responseBufferSize) {
      // Only -1 means unset and becomes 10240; any other value, 0 included, is kept as given.
      product.responseBufferHighWatermark = responseBufferSize == RESPONSE_BUFFER_SIZE_UNSET ? RESPONSE_BUFFER_SIZE_DEFAULT
          : responseBufferSize;
      return this;
    }

    public Builder withTcpProperties(TcpClientSocketProperties tcpProperties) {
      product.tcpProperties = tcpProperties;
      return this;
    }

    public Builder withHttp1Config(Http1ProtocolConfig http1Config) {
      product.http1Config = http1Config;
      return this;
    }

    public Builder withHttp2Config(Http2ProtocolConfig http2Config) {
      product.http2Config = http2Config;
      return this;
    }

    public Builder withDecompressionEnabled(Boolean decompressionEnabled) {
      // Null keeps the default read from the system property.
      if (decompressionEnabled != null) {
        product.decompressionEnabled = decompressionEnabled;
      }
      return this;
    }

    public Builder withFeatureFlaggingService(FeatureFlaggingService ffService) {
      product.featureFlaggingService = ffService;
      return this;
    }

    public Builder withFilterSensitiveHeadersOnRedirect(boolean filterSensitiveHeadersOnRedirect) {
      // The value set here wins over the feature flag when start resolves
      // filterSensitiveHeadersOnRedirect.
      product.filterSensitiveHeadersOnRedirectOverride = filterSensitiveHeadersOnRedirect;
      return this;
    }

    public Builder withLowVolume(boolean lowVolume) {
      // False restores Netty's default allocator rather than keeping an earlier one.
      product.allocator = lowVolume ? LowVolumeAllocator.INSTANCE : null;
      return this;
    }
  }

  /**
   * Holds one small pooled allocator shared by all low-volume clients.
   */
  private static final class LowVolumeAllocator {

    /**
     * Heap-only pool with one arena and no thread caches; with 8192-byte pages and max order 4
     * each chunk is 8192 shifted left by 4, that is 131072 bytes, or 128 KiB.
     */
    private static final ByteBufAllocator INSTANCE = new PooledByteBufAllocator(false, // do not prefer direct buffers
                                                                                1, // one heap arena
                                                                                0, // no direct arenas
                                                                                8 * 1024, // small pages
                                                                                4, // max order
                                                                                0, // no tiny cache
                                                                                0, // no small cache
                                                                                0, // no normal cache
                                                                                false // do not use caches for all threads
    );
  }
}
