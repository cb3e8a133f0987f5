/*
 * Consumes a server-sent event stream. open sends an asynchronous GET with no response timeout. An
 * answer that is a 200 of type text/event-stream is handed to read on the executor, which parses
 * it line by line into events; dispatch gives each event first to the listeners of its name, then
 * to the listeners of every event. The stream field is shared by the response callback, the reader
 * task and close, and the closed flag lets close win against a stream that is still being opened.
 * Listeners may register at any time, even while events are being dispatched.
 */
package org.mule.service.http.common.client.sse;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.slf4j.LoggerFactory.getLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.sse.client.ServerSentEvent;
import org.mule.runtime.http.api.sse.client.SseListener;
import org.mule.runtime.http.api.sse.client.SseSource;
import org.mule.runtime.http.api.sse.client.SseSourceConfig;
import org.slf4j.Logger;

/**
 * Reads server-sent events with a GET through a client whose responses stream. The event stream, a
 * 200 of type text/event-stream, is parsed as it arrives, on a task of the given executor that
 * lasts as long as the stream, and each event goes to the listeners of its name and to those of
 * every event. A stream that ends or fails is not reopened.
 */
public class DefaultSseSource implements SseSource {

  private static final Logger LOGGER = getLogger(DefaultSseSource.class);
  private static final String DEFAULT_EVENT_NAME = "message";

  private final SseSourceConfig config;
  private final HttpClient client;
  private final Executor executor;
  /**
   * One list is made per event name, the first time that name is registered. The lists are
   * copy-on-write, so register may add to a list while dispatch iterates over it.
   */
  private final Map<String, List<SseListener>> listenersByName = new ConcurrentHashMap<>();
  private final List<SseListener> listenersOfAll = new CopyOnWriteArrayList<>();
  private volatile boolean closed;
  /**
   * Written by the response callback or the reader task and read by close, which may run on
   * another thread.
   */
  private volatile InputStream stream;

  public DefaultSseSource(SseSourceConfig config, HttpClient client, Executor executor) {
    this.config = config;
    this.client = client;
    this.executor = executor;
  }

  @Override
  public void open() {
    HttpRequest request = HttpRequest.builder().uri(config.getUrl()).addHeader("Accept", "text/event-stream").build();
    // Events may be far apart, so no response timeout applies.
    HttpRequestOptions options = HttpRequestOptions.builder().responseTimeout(-1).build();
    // The callback only checks the answer. The long blocking read is moved to the executor so that
    // it does not hold the client's callback thread.
    client.sendAsync(request, options).whenComplete((response, error) -> {
      if (error != null) {
        LOGGER.warn("Could not open the event stream of '{}'", config.getUrl(), error);
      } else if (!isEventStream(response)) {
        // Any other answer, an error page for one, is no event stream: its body is dropped unread.
        stream = response.getEntity().getContent();
        closeStream();
        LOGGER.warn("Could not open the event stream of '{}'", config.getUrl(),
                    new IOException("The answer is a " + response.getStatusCode() + " of content type "
                        + response.getHeaderValue("Content-Type")));
      } else {
        executor.execute(() -> read(response));
      }
    });
  }

  private static boolean isEventStream(HttpResponse response) {
    String contentType = response.getHeaderValue("Content-Type");
    // "text/event-stream; charset=utf-8" keeps "text/event-stream" before the semicolon and
    // matches; so does "Text/Event-Stream", since case is ignored. A 204, or an answer without a
    // Content-Type, does not match.
    return response.getStatusCode() == 200 && contentType != null
        && contentType.split(";")[0].trim().equalsIgnoreCase("text/event-stream");
  }

  private void read(HttpResponse response) {
    stream = response.getEntity().getContent();
    // A close that came before the stream was known is applied now.
    if (closed) {
      closeStream();
      return;
    }
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, UTF_8))) {
      String name = null;
      String id = null;
      StringBuilder data = null;
      String line;
      // closed is checked before each line, so a close stops the parsing at the next line. A read
      // that fails once closed is set is not logged.
      while (!closed && (line = reader.readLine()) != null) {
        if (line.isEmpty()) {
          // A blank line ends the event; one without data is dropped. The id stays for later events.
          if (data != null) {
            // The lines "event: tick", "data: a", "data: b" and then a blank line give one event
            // named tick with the data "a\nb" and the latest id. An event without an event field
            // gets the name "message".
            dispatch(new ServerSentEvent(name != null ? name : DEFAULT_EVENT_NAME, data.toString(), id));
          }
          name = null;
          data = null;
          continue;
        }
        int colon = line.indexOf(':');
        if (colon == 0) {
          // a comment
          continue;
        }
        String field = colon < 0 ? line : line.substring(0, colon);
        // Only one space after the colon is skipped: "data: x" gives "x", "data:  x" gives " x",
        // and a bare "data" line gives field "data" with the value "".
        String value = colon < 0 ? "" : line.substring(line.startsWith(" ", colon + 1) ? colon + 2 : colon + 1);
        // Any other field, retry among them, is ignored.
        if (field.equals("event")) {
          name = value;
        } else if (field.equals("data")) {
          // Each further data line is appended after a newline.
          data = data == null ? new StringBuilder(value) : data.append('\n').append(value);
        } else if (field.equals("id")) {
          id = value;
        }
      }
    } catch (IOException e) {
      // Neither a close nor the stop of the client, which interrupts the reader, is a failure.
      if (!closed && !Thread.currentThread().isInterrupted()) {
        LOGGER.warn("The event stream of '{}' failed", config.getUrl(), e);
      }
    }
  }

  private void dispatch(ServerSentEvent event) {
    if (closed) {
      return;
    }
    // An event name with no listeners of its own falls back to an empty list, so only the
    // listeners of every event get that event.
    listenersByName.getOrDefault(event.getName(), List.of()).forEach(listener -> listener.onEvent(event));
    listenersOfAll.forEach(listener -> listener.onEvent(event));
  }

  @Override
  public void register(String eventName, SseListener listener) {
    // computeIfAbsent makes the list for a name only once, even when threads register at the same
    // time. The same listener registered twice gets each event twice.
    listenersByName.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(listener);
  }

  @Override
  public void register(SseListener listener) {
    listenersOfAll.add(listener);
  }

  /**
   * Stops handing out events and closes the stream, which cancels the response.
   */
  @Override
  public void close() {
    // The flag is set before the stream is closed, so the reader's IOException handler already
    // sees closed and does not log the failure.
    closed = true;
    closeStream();
  }

  private void closeStream() {
    // The field is read once into a local, since the callback or the reader may set it at the same
    // time.
    InputStream current = stream;
    if (current != null) {
      try {
        current.close();
      } catch (IOException e) {
        LOGGER.debug("Error closing the event stream of '{}'", config.getUrl(), e);
      }
    }
  }
}
