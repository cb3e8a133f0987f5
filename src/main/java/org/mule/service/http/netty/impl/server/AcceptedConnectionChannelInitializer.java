package org.mule.service.http.netty.impl.server;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpDecoderConfig;
import io.netty.handler.codec.http.HttpObjectDecoder;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpServerUpgradeHandler;
import io.netty.handler.codec.http2.CleartextHttp2ServerUpgradeHandler;
import io.netty.handler.codec.http2.Http2FrameCodec;
import io.netty.handler.codec.http2.Http2FrameCodecBuilder;
import io.netty.handler.codec.http2.Http2MultiplexHandler;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.flush.FlushConsolidationHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.http.api.Http1ProtocolConfig;
import org.mule.runtime.http.api.Http2ProtocolConfig;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.ServerAddress;
import org.mule.service.http.netty.impl.server.util.DefaultServerAddress;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;
import org.mule.service.http.netty.impl.util.HttpLoggingHandler;

/**
 * Builds the pipeline of each accepted connection. With TLS, ALPN picks HTTP/1 or HTTP/2. In
 * cleartext with both protocols enabled, requests can upgrade to h2c and otherwise fall back to
 * HTTP/1. With one protocol enabled, only that protocol is spoken.
 */
public class AcceptedConnectionChannelInitializer extends ChannelInitializer<Channel> {

  public static final String MAXIMUM_HEADER_SECTION_SIZE_PROPERTY_KEY = "mule.http.headerSectionSize";
  public static final String H2C_UPGRADE_MAX_CONTENT_LENGTH_PROPERTY_KEY = "mule.http.h2cUpgradeMaxContentLength";
  private static final int DEFAULT_H2C_UPGRADE_MAX_CONTENT_LENGTH = 65536;
  public static final String FLUSH_CONSOLIDATION_HANDLER_NAME = "flushConsolidationHandler";
  static final String FULL_REQUEST_TIMEOUT_PRE_CODEC_NAME = "Absolute Request Timeout Pre-Codec";
  static final String FULL_REQUEST_TIMEOUT_POST_CODEC_NAME = "Absolute Request Timeout Post-Codec";

  private final SslContext sslContext;
  private final HttpListenerRegistry httpListenerRegistry;
  private final String serverName;
  private final ServerAddress serverAddress;
  private final boolean usePersistentConnections;
  private final long connectionIdleTimeout;
  private final long readTimeout;
  private final long fullRequestTimeout;
  private final int maxInitialLineLength;
  private final int maxHeaderSize;
  private final HttpDecoderConfig decoderConfig;
  private final ConnectionsCounterHandler connectionsCountHandler;
  // Executor used to execute long tasks that should not take the I/O threads from Netty
  private final ExecutorService ioExecutor;
  private final int h2cUpgradeMaxContentLength;

  private final Http1ProtocolConfig http1Config;
  private final Http2ProtocolConfig http2Config;

  public AcceptedConnectionChannelInitializer(HttpListenerRegistry httpListenerRegistry,
                                              HttpServerConfiguration configuration, SslContext sslContext,
                                              ExecutorService ioExecutor) {
    this(httpListenerRegistry, configuration.getName(), configuration.getHost(),
         configuration.getPort(), configuration.isUsePersistentConnections(),
         configuration.getConnectionIdleTimeout(), configuration.getReadTimeout(),
         configuration.getFullRequestTimeout(),
         sslContext, retrieveMaximumHeaderSectionSize(), ioExecutor,
         configuration.getHttp1Config(), configuration.getHttp2Config());
  }

  /**
   * Creates the new channel initializer.
   *
   * @param usePersistentConnections whether to use persistent connections or not.
   * @param connectionIdleTimeout    the amount of time the connection will wait without getting any message/data before it closes.
   * @param readTimeout              the amount of time the connection will wait to read the first http chunk.
   * @param fullRequestTimeout       the amount time the connection will wait to read the full http request.
   * @param sslContext               the SSL configuration for creating the SSL engines on the pipelines.
   * @param maxHeaderSectionSize     the maximum HTTP request/response's headers size accepted.
   * @param ioExecutor               executor for tasks that should not run on the I/O threads.
   */
  public AcceptedConnectionChannelInitializer(HttpListenerRegistry httpListenerRegistry, String serverName, String host, int port,
                                              boolean usePersistentConnections,
                                              int connectionIdleTimeout, long readTimeout, long fullRequestTimeout,
                                              SslContext sslContext,
                                              int maxHeaderSectionSize,
                                              ExecutorService ioExecutor,
                                              Http1ProtocolConfig http1Config, Http2ProtocolConfig http2Config) {
    this.httpListenerRegistry = httpListenerRegistry;
    this.serverName = serverName;
    final InetSocketAddress localAddress = new InetSocketAddress(host, port);
    this.serverAddress = new DefaultServerAddress(localAddress.getAddress(), localAddress.getPort());
    this.usePersistentConnections = usePersistentConnections;
    this.connectionIdleTimeout = connectionIdleTimeout;
    this.readTimeout = readTimeout;
    this.fullRequestTimeout = fullRequestTimeout;
    this.sslContext = sslContext;
    // One value bounds both the request line and the header block; the property default is 8192
    // bytes.
    this.maxInitialLineLength = maxHeaderSectionSize;
    this.maxHeaderSize = maxHeaderSectionSize;
    // Built once and shared by every HttpServerCodec this initializer creates for its connections.
    decoderConfig = new HttpDecoderConfig()
        .setMaxInitialLineLength(maxInitialLineLength)
        .setMaxHeaderSize(maxHeaderSize)
        .setMaxChunkSize(HttpObjectDecoder.DEFAULT_MAX_CHUNK_SIZE)
        .setUseRfc9112TransferEncoding(false);
    connectionsCountHandler = new ConnectionsCounterHandler();
    this.ioExecutor = ioExecutor;
    this.h2cUpgradeMaxContentLength = retrieveH2cUpgradeMaxContentLength();

    this.http1Config = http1Config;
    this.http2Config = http2Config;
  }

  @Override
  protected void initChannel(Channel socketChannel) {
    // FlushConsolidationHandler batches up to 256 flushes into one, even when no read is in
    // progress.
    socketChannel.pipeline().addFirst(FLUSH_CONSOLIDATION_HANDLER_NAME,
                                      new FlushConsolidationHandler(FlushConsolidationHandler.DEFAULT_EXPLICIT_FLUSH_AFTER_FLUSHES, true));

    // Also added first, so the counter ends up ahead of flush consolidation and sees every
    // channel, whichever protocol is chosen later.
    socketChannel.pipeline().addFirst(connectionsCountHandler);
    // The idle handler goes in before TLS and the codecs, so timeouts track raw socket traffic.
    configureTimeouts(socketChannel);
    // With TLS the protocol comes from ALPN, so the enabled-protocol checks below are never
    // reached on this path.
    if (null != sslContext) {
      configureWithSslAndALPN(socketChannel);
      return;
    }
    // Thrown while initializing each accepted channel, not at construction.
    if (!http1Config.isEnabled() && !http2Config.isEnabled()) {
      throw new IllegalStateException("Both HTTP/1 and HTTP/2 protocols are disabled");
    }
    if (http1Config.isEnabled() && http2Config.isEnabled()) {
      configureHttp2CleartextWithFallbackToHttp1(socketChannel);
    } else if (http2Config.isEnabled()) {
      // well, this is non-ssl h2c prior knowledge thingy
      configureHttp2(socketChannel.pipeline(), null);
    } else {
      configureHttp1(socketChannel.pipeline(), null);
    }
  }

  /**
   * Configures the pipeline with support for HTTP/2 Cleartext (h2c) Upgrade, allowing for falling back to HTTP1 for non-upgrade
   * requests.
   * <p>
   * Non Upgrade (h2c) Client → HTTP/1.1 Request → Client
   * h2c Upgrade → 101 Switching Protocols (h2c) → HTTP/2 Communication (Cleartext)
   * h2c Prior Knowledge → Direct to HTTP/2 Communication (Cleartext)
   */
  private void configureHttp2CleartextWithFallbackToHttp1(Channel socketChannel) {
    // Placed before any codec, so the dump shows the raw bytes of both the HTTP/1 and the h2c
    // traffic.
    socketChannel.pipeline().addLast("HTTP/2 Logging Handler", HttpLoggingHandler.hexDump(serverName));

    // Must sit ahead of the upgrade handler, which holds the HTTP/1 codec, so the timer starts on
    // undecoded bytes.
    if (fullRequestTimeout > 0) {
      socketChannel
          .pipeline()
          .addLast(FULL_REQUEST_TIMEOUT_PRE_CODEC_NAME,
                   new FullRequestTimeoutHandler.PreCodec(fullRequestTimeout));
    }

    // Detects the HTTP/2 prior-knowledge preface. Anything else goes through the HTTP/1 codec and
    // the upgrade handler.
    socketChannel.pipeline().addLast("Cleartext HTTP/2 Server Upgrade Handler", createHttp2CleartextUpgradeHandler());

    // These follow the upgrade handler, so they serve requests that are not upgraded. On prior
    // knowledge they are removed again below.
    configureHttp1PostCodec(socketChannel.pipeline(), null);
  }

  private void configureHttp1PostCodec(ChannelPipeline pipeline, SslHandler sslHandler) {

    // Answers the FailedHttpUpgrade events fired by the h2c upgrade codec when an upgrade request
    // is refused.
    pipeline.addLast("Reject Failed Upgrade", new RejectFailedUpgradeHandler());

    if (fullRequestTimeout > 0) {
      pipeline.addLast(FULL_REQUEST_TIMEOUT_POST_CODEC_NAME,
                       new FullRequestTimeoutHandler.PostCodec(fullRequestTimeout));
    }

    // handler that will intercept to check if it is an EXPECT:100-CONTINUE. If so, it will respond and remove it.
    pipeline.addLast("Expect Continue Handler", new MuleHttpServerExpectContinueHandler());
    // Comes after Expect Continue, so a 100-continue exchange is handled before persistence is
    // decided.
    pipeline.addLast("Keep Alive", new KeepAliveHandler(usePersistentConnections));

    // Handlers after the request is fully decoded(just before the message gets sent to the listener)
    pipeline.addLast("Forward Initializer",
                     new ForwardingToListenerInitializer(serverAddress, httpListenerRegistry, sslHandler, ioExecutor));
  }

  private CleartextHttp2ServerUpgradeHandler createHttp2CleartextUpgradeHandler() {
    // The same instance must be given to both handlers below, so the codec can be removed once
    // HTTP/2 takes over.
    final HttpServerCodec sourceCodec = new HttpServerCodec(decoderConfig); // HTTP/1.1 codec for initial upgrade

    final UpgradeToHttp2CleartextCodecFactory upgradeCodecFactory =
        new UpgradeToHttp2CleartextCodecFactory(httpListenerRegistry, ioExecutor, fullRequestTimeout);

    final HttpServerUpgradeHandler upgradeHandler =
        new HttpServerUpgradeHandler(sourceCodec, upgradeCodecFactory, h2cUpgradeMaxContentLength);

    // Runs only when a client sends the prior-knowledge preface. It turns the HTTP/1 pipeline
    // built above into an HTTP/2 one.
    return new CleartextHttp2ServerUpgradeHandler(sourceCodec, upgradeHandler, new ChannelInitializer<SocketChannel>() {

      @Override
      protected void initChannel(SocketChannel ch) {
        removeHttp1Handlers(ch);

        // Cleartext connection, so there is no SslHandler to pass on.
        configureHttp2(ch.pipeline(), null);
      }
    });
  }

  /**
   * Called on prior knowledge and once an h2c upgrade has put the HTTP/2 codec in place.
   */
  static void removeHttp1Handlers(Channel ch) {
    // the HTTP/1 handlers are not needed once the connection speaks HTTP/2
    ch.pipeline().remove(MuleHttpServerExpectContinueHandler.class);
    // remove(Class) throws when the handler is absent, so every class listed here must be in
    // the pipeline at this point.
    ch.pipeline().remove(KeepAliveHandler.class);
    ch.pipeline().remove(ConditionalRequestAggregator.class);
    ch.pipeline().remove(ForwardingToListenerHandler.class);

    // The timeout handlers exist only when fullRequestTimeout > 0. remove(String) throws on a
    // missing name, hence the checks.
    if (ch.pipeline().context(FULL_REQUEST_TIMEOUT_PRE_CODEC_NAME) != null) {
      ch.pipeline().remove(FULL_REQUEST_TIMEOUT_PRE_CODEC_NAME);
    }

    if (ch.pipeline().context(FULL_REQUEST_TIMEOUT_POST_CODEC_NAME) != null) {
      ch.pipeline().remove(FULL_REQUEST_TIMEOUT_POST_CODEC_NAME);
    }
  }

  /**
   * Waits until all the connection for the server previously handled end.
   *
   * @param timeout max time to wait.
   * @param unit time unit for the previous argument.
   * @return {@code true} if all connections end before the timeout kick in, {@code false} otherwise.
   */
  public boolean waitForConnectionsToBeClosed(String serverName, Long timeout, TimeUnit unit) {
    // Counts connections across every channel this initializer has set up, since a single counter
    // handler is shared.
    return connectionsCountHandler.waitForConnectionsToBeClosed(serverName, timeout, unit);
  }

  private void configureWithSslAndALPN(Channel channel) {
    // The handler is passed on to both protocol configurators once ALPN has chosen one.
    final SslHandler sslHandler = sslContext.newHandler(channel.alloc());
    channel.pipeline()
        .addLast("SSL Handler", sslHandler)
        .addLast("Protocol Negotiation Handler",
                 new HttpWithAPNServerHandler(this::configureHttp1, this::configureHttp2, sslHandler, apnFallback()));
  }

  private String apnFallback() {
    // Used when the client offers no ALPN protocol. HTTP/1.1 is preferred when enabled, otherwise
    // h2, even if HTTP/2 is disabled too.
    return http1Config.isEnabled() ? "http/1.1" : "h2";
  }

  private void configureTimeouts(Channel socketChannel) {
    // Sets up an idle state handler in the pipeline in case there is some timeout configured.
    if (connectionIdleTimeout != -1L || readTimeout != -1L) {
      socketChannel.pipeline()
          .addLast("idleStateHandler", new IdleStateHandler(readTimeout, connectionIdleTimeout, connectionIdleTimeout,
                                                            TimeUnit.MILLISECONDS));
    }
  }

  /**
   * Also called back by the ALPN handler, with the TLS handler, once http/1.1 is negotiated.
   */
  protected void configureHttp1(ChannelPipeline pipeline, SslHandler sslHandler) {
    pipeline.addLast("Logging Handler", HttpLoggingHandler.textual(serverName));

    // The pre-codec timer must come before the codec; the post-codec one is added in
    // configureHttp1PostCodec.
    if (fullRequestTimeout > 0) {
      pipeline.addLast(FULL_REQUEST_TIMEOUT_PRE_CODEC_NAME,
                       new FullRequestTimeoutHandler.PreCodec(fullRequestTimeout));
    }

    // Handles the HTTP message mapping.
    pipeline.addLast("HTTP/1 Codec", new HttpServerCodec(decoderConfig));

    configureHttp1PostCodec(pipeline, sslHandler);
  }

  protected void configureHttp2(ChannelPipeline pipeline, SslHandler sslHandler) {
    // Hex dump, since HTTP/2 frames are binary.
    pipeline.addLast("Logging Handler", HttpLoggingHandler.hexDump(serverName));
    if (fullRequestTimeout > 0) {
      // Applies to the parent connection. Each stream gets its own timeout in
      // MultiplexerChannelInitializer.
      pipeline.addLast("HTTP/2 Parent Absolute Request Timeout",
                       new Http2ParentChannelHeaderTimeoutHandler(fullRequestTimeout));
    }

    // Starts from the library defaults; only values present in the HTTP/2 config override them.
    final Http2Settings http2Settings = Http2Settings.defaultSettings();
    http2Config.getHeaderTableSize().ifPresent(http2Settings::headerTableSize);
    http2Config.getMaxConcurrentStreams().ifPresent(http2Settings::maxConcurrentStreams);
    http2Config.getInitialWindowSize().ifPresent(http2Settings::initialWindowSize);
    http2Config.getMaxFrameSize().ifPresent(http2Settings::maxFrameSize);
    http2Config.getMaxHeaderListSize().ifPresent(http2Settings::maxHeaderListSize);

    final Http2FrameCodec frameCodec = Http2FrameCodecBuilder.forServer()
        .initialSettings(http2Settings)
        .build();

    pipeline.addLast("HTTP/2 Codec", frameCodec);
    // Given the frame codec it follows, and placed right after it.
    pipeline.addLast("Connection Cleanup", new Http2ConnectionCleanupHandler(frameCodec));
    // Each HTTP/2 stream becomes a child channel, set up by one shared initializer.
    pipeline.addLast("Multiplexer", new Http2MultiplexHandler(
                                                              new MultiplexerChannelInitializer(httpListenerRegistry, sslHandler,
                                                                                                ioExecutor,
                                                                                                fullRequestTimeout)));
  }

  protected ServerAddress getServerAddress() {
    return serverAddress;
  }

  /**
   * Gets the maximum header section size from the system's properties.
   *
   * @return the maximum header section size in bytes.
   */
  private static int retrieveMaximumHeaderSectionSize() {
    try {
      // Read only by the first constructor; the other constructor takes the size as an argument. A
      // non-numeric value fails construction.
      return Integer.parseInt(System.getProperty(MAXIMUM_HEADER_SECTION_SIZE_PROPERTY_KEY,
                                                 String.valueOf(HttpObjectDecoder.DEFAULT_MAX_HEADER_SIZE)));
    } catch (NumberFormatException e) {
      // Reads the property again only to show the bad value in the message.
      throw new MuleRuntimeException(I18nMessageFactory
          .createStaticMessage(String.format("Invalid value %s for %s configuration",
                                             System.getProperty(MAXIMUM_HEADER_SECTION_SIZE_PROPERTY_KEY),
                                             MAXIMUM_HEADER_SECTION_SIZE_PROPERTY_KEY)),
                                     e);
    }
  }

  private static int retrieveH2cUpgradeMaxContentLength() {
    try {
      // Read on every construction, whichever constructor is used. The default is 65536 bytes.
      return Integer.parseInt(System.getProperty(H2C_UPGRADE_MAX_CONTENT_LENGTH_PROPERTY_KEY,
                                                 String.valueOf(DEFAULT_H2C_UPGRADE_MAX_CONTENT_LENGTH)));
    } catch (NumberFormatException e) {
      throw new MuleRuntimeException(I18nMessageFactory
          .createStaticMessage(String.format("Invalid value %s for %s configuration",
                                             System.getProperty(H2C_UPGRADE_MAX_CONTENT_LENGTH_PROPERTY_KEY),
                                             H2C_UPGRADE_MAX_CONTENT_LENGTH_PROPERTY_KEY)),
                                     e);
    }
  }

}
