package org.mule.service.http.netty.impl.message.content;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.EntitySubscription;
import org.mule.runtime.http.api.domain.entity.FeedableHttpEntity;
import org.mule.service.http.netty.impl.streaming.BlockingBidirectionalStream;
import org.mule.service.http.netty.impl.streaming.ReadPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.publisher.Sinks;

/**
 * A feedable HTTP entity that backs the input stream with a {@link BlockingBidirectionalStream} and allows feeding data through
 * a reactive pipeline, using a {@link Sinks.Many}.
 *
 */
public class NettyFeedableHttpEntity implements FeedableHttpEntity, Feedable {

  /**
   * -1 marks an unknown length, and both length getters return empty for it. Any other value is
   * reported as is.
   */
  public static final long UNKNOWN_CONTENT_LENGTH = -1;
  private static final Logger LOGGER = LoggerFactory.getLogger(NettyFeedableHttpEntity.class);
  private final long contentLength;
  private final CompletableFuture<MultiMap<String, String>> futureTrailers;
  private final Sinks.Many<ByteBuffer> dataSink;
  /**
   * consumptionLock guards consumptionMode and asInputStream. completionLock guards isCompleted,
   * savedError and closedFromReader. isStreaming and isReactive read consumptionMode without a
   * lock.
   */
  private final Object consumptionLock = new Object();
  private ConsumptionMode consumptionMode;
  private InputStream asInputStream;
  private final Object completionLock = new Object();
  private boolean isCompleted;
  private boolean closedFromReader = false;
  private Exception savedError;

  /**
   * Optional callback invoked when the downstream consumer cancels its subscription, or when writing to the input stream
   * fails.
   */
  private final Runnable onDownstreamCancelled;

  /**
   * Back-pressure policy notified of the bytes buffered and drained, and of the entity termination.
   */
  private final ReadPolicy readPolicy;

  /**
   * Approximate number of bytes fed to {@link #dataSink} but not yet consumed by downstream.
   * Used to compute the buffer depth reported to {@link ReadPolicy}.
   */
  private final AtomicLong sinkBufferedBytes = new AtomicLong(0L);

  /**
   * Set to {@code true} when {@link #getOrCreateInputStream} wires the bidi stream to consume
   * {@link #dataSink}, so that {@link #feed} skips direct {@link ReadPolicy#onBuffered} calls.
   */
  private volatile boolean bidiStreamDrivesPolicy = false;

  /**
   * The mode only moves from NOT_YET_CONSUMED to AS_INPUT_STREAM or AS_REACTIVE, and never back.
   */
  private enum ConsumptionMode {
    AS_INPUT_STREAM(true, false),
    AS_REACTIVE(false, true),
    /**
     * Initial state where a further calls can still convert to either {@link InputStream} or the reactive watcher.
     */
    NOT_YET_CONSUMED(true, true);

    public final boolean allowsStreaming;
    public final boolean allowsReactive;

    ConsumptionMode(boolean allowsStreaming, boolean allowsReactive) {
      this.allowsStreaming = allowsStreaming;
      this.allowsReactive = allowsReactive;
    }
  }

  public NettyFeedableHttpEntity() {
    this(UNKNOWN_CONTENT_LENGTH, null);
  }

  public NettyFeedableHttpEntity(long contentLength) {
    this(contentLength, null);
  }

  public NettyFeedableHttpEntity(long contentLength, Runnable onDownstreamCancelled) {
    this(contentLength, onDownstreamCancelled, ReadPolicy.NO_OP);
  }

  public NettyFeedableHttpEntity(long contentLength, Runnable onDownstreamCancelled, ReadPolicy readPolicy) {
    this.contentLength = contentLength;
    consumptionMode = ConsumptionMode.NOT_YET_CONSUMED;
    futureTrailers = new CompletableFuture<>();
    // A unicast sink allows a single subscriber. Items emitted before that subscriber arrives are
    // buffered, so data fed early is not lost. This is why only one consumption mode can be
    // chosen.
    dataSink = Sinks.many().unicast().onBackpressureBuffer();
    this.onDownstreamCancelled = onDownstreamCancelled;
    this.readPolicy = readPolicy == null ? ReadPolicy.NO_OP : readPolicy;
  }

  @Override
  public boolean isStreaming() {
    return consumptionMode.allowsStreaming;
  }

  @Override
  public boolean isReactive() {
    return consumptionMode.allowsReactive;
  }

  @Override
  public InputStream getContent() {
    synchronized (consumptionLock) {
      return switch (consumptionMode) {
        case AS_REACTIVE -> throw new IllegalStateException("This entity is being consumed reactively");
        case NOT_YET_CONSUMED, AS_INPUT_STREAM -> getOrCreateInputStream();
      };
    }
  }

  private InputStream getOrCreateInputStream() {
    // The subscription is created on the first call only. Later calls return the same stream.
    if (asInputStream == null) {
      consumptionMode = ConsumptionMode.AS_INPUT_STREAM;
      BlockingBidirectionalStream bidirectionalStream = new BlockingBidirectionalStream(readPolicy);
      dataSink.asFlux().doOnNext(byteBuffer -> {
        // The remaining bytes are copied out because the bidirectional stream takes byte arrays.
        final byte[] dst = new byte[byteBuffer.remaining()];
        byteBuffer.get(dst);
        // Bytes are subtracted when they move into the bidirectional stream, which then reports to
        // the read policy itself.
        sinkBufferedBytes.addAndGet(-dst.length);
        LOGGER.debug("Feeding piped entity with {} bytes", dst.length);
        try {
          bidirectionalStream.write(dst, 0, dst.length);
        } catch (IOException e) {
          callOnDownstreamCancelled();
          synchronized (completionLock) {
            closedFromReader = true;
          }
          throw new RuntimeException(e);
        }

      }).doOnError(throwable -> {
        LOGGER.debug("Canceling piped entity", throwable);
        futureTrailers.completeExceptionally(throwable);
        bidirectionalStream.cancel(throwable);
      }).doOnComplete(() -> {
        LOGGER.debug("Completing piped entity successfully");
        bidirectionalStream.close();
      }).subscribe();
      // From now on the bidi stream drives the read policy, so feed() must not report buffered bytes itself.
      bidiStreamDrivesPolicy = true;
      asInputStream = bidirectionalStream.getInputStream();
    }
    return asInputStream;
  }

  @Override
  public byte[] getBytes() throws IOException {
    // This blocks until the entity completes and switches it to stream mode. It throws
    // IllegalStateException if a reactive consumer is registered.
    return getContent().readAllBytes();
  }

  public Optional<Long> getLength() {
    return contentLength == UNKNOWN_CONTENT_LENGTH ? Optional.empty() : Optional.of(contentLength);
  }

  @Override
  public OptionalLong getBytesLength() {
    return contentLength == UNKNOWN_CONTENT_LENGTH ? OptionalLong.empty() : OptionalLong.of(contentLength);
  }

  @Override
  public void feed(ByteBuffer data) throws IOException {
    synchronized (completionLock) {
      // A reader-side close is checked before completion and error, so it takes precedence. A
      // saved IOException or RuntimeException is rethrown as is, and other exceptions are wrapped
      // in an IOException.
      checkIsOpen();
      int fed = data.remaining();
      LOGGER.debug("Feeding entity with {} bytes", fed);
      Sinks.EmitResult res = dataSink.tryEmitNext(data);
      LOGGER.debug("Feed result: {}", res);
      // The depth is added after emitting. Both consumption paths subtract on delivery, so the
      // counter approximates the bytes still queued.
      long depth = sinkBufferedBytes.addAndGet(fed);
      // Only report buffered bytes here when the input stream is not the one driving the read policy.
      if (!bidiStreamDrivesPolicy) {
        readPolicy.onBuffered(depth);
      }
    }
  }

  private void checkIsOpen() throws IOException {
    if (closedFromReader) {
      throw new IllegalStateException("HTTP Entity was closed from reader side");
    }
    if (isCompleted) {
      throw new IOException("This entity is already completed");
    }
    // If it was not completed successfully, then it was completed with an error
    if (savedError instanceof IOException ioException) {
      throw ioException;
    }
    if (savedError instanceof RuntimeException runtimeException) {
      throw runtimeException;
    }
    if (savedError != null) {
      throw new IOException(savedError);
    }
  }

  @Override
  public void error(Exception e) {
    synchronized (completionLock) {
      // error and completeWithTrailers are single-shot and mutually exclusive. Any second call
      // throws IllegalStateException.
      checkNotCompleted();
      savedError = e;
      LOGGER.debug("Marking entity with error", e);
      // futureTrailers is completed exceptionally here too, so the onComplete callbacks learn of
      // the error however the entity is consumed, or when it is not consumed at all.
      Sinks.EmitResult res = dataSink.tryEmitError(e);
      LOGGER.debug("Emit error result: {}", res);
      futureTrailers.completeExceptionally(e);
      readPolicy.terminate();
    }
  }

  private void checkNotCompleted() {
    if (isCompleted) {
      throw new IllegalStateException("This entity is already completed");
    }
    if (savedError != null) {
      throw new IllegalStateException("This entity has already been marked with an error", savedError);
    }
  }

  @Override
  public void complete() {
    completeWithTrailers(MultiMap.emptyMultiMap());
  }

  @Override
  public void completeWithTrailers(MultiMap<String, String> trailers) {
    synchronized (completionLock) {
      checkNotCompleted();
      isCompleted = true;
      LOGGER.atDebug().log(() -> "Completing HTTP entity with " + trailers.size() + " trailers");
      // The trailers future completes before the sink does, so onComplete callbacks may run before
      // the reader sees the end of the data.
      futureTrailers.complete(trailers);
      Sinks.EmitResult res = dataSink.tryEmitComplete();
      LOGGER.debug("Emit complete result: {}", res);
      readPolicy.terminate();
    }
  }

  @Override
  public void onComplete(BiConsumer<? super MultiMap<String, String>, ? super Throwable> completionCallback) {
    LOGGER.debug("Registering a callback for the entity completion");
    // A callback registered after completion runs at once, on the calling thread.
    futureTrailers.whenComplete(completionCallback);
  }

  @Override
  public EntitySubscription onData(Consumer<ByteBuffer> consumer) {
    synchronized (consumptionLock) {
      switch (consumptionMode) {
        case AS_REACTIVE:
          throw new IllegalStateException("A consumer has already been registered for this entity");
        case NOT_YET_CONSUMED:
          return registerDataConsumer(consumer);
        case AS_INPUT_STREAM:
          throw new IllegalStateException("This entity is being consumed as an input stream");
      }
    }
    throw new IllegalStateException("Unknown consumption mode " + consumptionMode);
  }

  private EntitySubscription registerDataConsumer(Consumer<ByteBuffer> consumer) {
    consumptionMode = ConsumptionMode.AS_REACTIVE;
    // This subscriber has no error or completion handling, so the consumer only ever receives
    // data.
    final Disposable disposable = dataSink.asFlux()
        // Report the drained bytes before handing the buffer to the consumer
        .doOnNext(bb -> readPolicy.onDrained(sinkBufferedBytes.addAndGet(-bb.remaining())))
        .doOnNext(consumer)
        .subscribe();
    // Cancelling stops delivery and marks the reader side closed, so a later feed throws
    // IllegalStateException. Each call runs the cancel callback again.
    return () -> {
      synchronized (completionLock) {
        disposable.dispose();
        closedFromReader = true;
        callOnDownstreamCancelled();
      }
    };
  }

  /**
   * Callback failures are only logged, so cancellation and write-failure handling still go ahead.
   */
  private void callOnDownstreamCancelled() {
    if (onDownstreamCancelled != null) {
      try {
        onDownstreamCancelled.run();
      } catch (Exception e) {
        LOGGER.debug("Error cancelling upstream subscription", e);
      }
    }
  }
}
