/*
 * Tests server-sent event sources. The first test streams events through a pipe that sits behind a
 * normal server response. It checks parsing, named and catch-all listeners, the request the source
 * sends, and that nothing is delivered after close. The second test opens many sources against a
 * raw peer. It checks that only 200 text/event-stream responses produce events, and that many open
 * sources do not stop other streamed traffic on the same client.
 */
package org.mule.service.http.netty.impl.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.domain.entity.InputStreamHttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.sse.client.ServerSentEvent;
import org.mule.runtime.http.api.sse.client.SseSource;
import org.mule.runtime.http.api.sse.client.SseSourceConfig;

class SseTest extends ClientJobs {

  @Test
  void sourceHandsEachEventToItsListenersUntilClosed() throws Exception {
    // The pipe lets the test write events after the response has already been sent, which keeps
    // the stream open.
    PipedOutputStream events = new PipedOutputStream();
    PipedInputStream body = new PipedInputStream(events);
    List<String> requests = new CopyOnWriteArrayList<>();
    int port = server(b -> b, (context, callback) -> {
      requests.add(context.getRequest().getMethod() + " " + context.getRequest().getHeaderValue("Accept"));
      Peers.reply(callback, HttpResponse.builder().addHeader("Content-Type", "text/event-stream")
          .entity(new InputStreamHttpEntity(body)).build());
    });
    SseSource source = client(b -> b.withResponseStreamingEnabled(true))
        .sseSource(SseSourceConfig.fromUrl("http://127.0.0.1:" + port + "/events"));
    BlockingQueue<ServerSentEvent> greetings = new LinkedBlockingQueue<>();
    BlockingQueue<ServerSentEvent> all = new LinkedBlockingQueue<>();
    // Only events named "greeting" reach this listener, while the one below gets every event.
    source.register("greeting", greetings::add);
    source.register(all::add);
    source.open();
    // The comment line is skipped, and the two data lines are joined with a newline. The second
    // event has no name, so it is called "message", and it keeps the last id, 7.
    events.write(": a comment\nevent: greeting\ndata: hello\ndata: world\nid: 7\n\ndata: plain\n\n".getBytes(UTF_8));
    events.flush();
    ServerSentEvent greeting = all.poll(5, SECONDS);
    assertEquals("greeting|hello\nworld|7", greeting.getName() + "|" + greeting.getData() + "|" + greeting.getId());
    ServerSentEvent plain = all.poll(5, SECONDS);
    assertEquals("message|plain|7", plain.getName() + "|" + plain.getData() + "|" + plain.getId());
    // Both listeners get the same event instance.
    assertSame(greeting, greetings.poll());
    assertEquals(List.of("GET text/event-stream"), requests);
    source.close();
    events.write("data: late\n\n".getBytes(UTF_8));
    events.flush();
    // After close, a late event must not reach the listener within 300 ms.
    assertNull(all.poll(300, MILLISECONDS));
  }

  @Test
  void onlyEventStreamsGiveEventsAndOpenSourcesHoldNoSharedThread() throws Exception {
    // a peer answering GET /STATUS/TYPE with that status and type and an event, staying open
    String peer = "http://127.0.0.1:" + closing(Peers.listen(socket -> {
      // "GET /404/text/plain HTTP/1.1" gives "/404/text/plain", and splitting that on "/" into at
      // most 3 parts gives "", "404", "text/plain", so path[1] is the status and path[2] the
      // content type.
      String[] path = Peers.readHead(socket.getInputStream()).split(" ")[1].split("/", 3);
      socket.getOutputStream().write(("HTTP/1.1 " + path[1] + " X\r\nContent-Type: " + path[2] + "\r\n\r\ndata: x\n\n")
          .getBytes(UTF_8));
      // Blocks until the client closes, which keeps the stream open.
      socket.getInputStream().read();
    })).getLocalPort();
    var client = serviceClient(f -> false, HttpClientConfiguration.builder().setName("sse").setStreaming(true).build());
    BlockingQueue<String> events = new LinkedBlockingQueue<>();
    // One source more than there are processors. Every event-stream source must still deliver
    // while all of them stay open.
    int sources = Runtime.getRuntime().availableProcessors() + 1;
    Stream.concat(Stream.of("/404/text/plain", "/404/text/event-stream", "/200/text/plain"),
                  Stream.generate(() -> "/200/text/event-stream").limit(sources)).forEach(path -> {
      SseSource source = client.sseSource(SseSourceConfig.fromUrl(peer + path));
      source.register(event -> events.add(path));
      source.open();
    });
    // Exactly one event from each 200 event-stream source; any other path in the queue fails here.
    for (int i = 0; i < sources; i++) {
      assertEquals("/200/text/event-stream", events.poll(5, SECONDS));
    }
    var own = service.getServerFactory().create(HttpServerConfiguration.builder().setName("own").setHost("127.0.0.1")
        .build());
    own.addRequestHandler("/*", (context, callback) -> Peers.reply(callback, 200, "ok"));
    // a streamed response from the service's own server
    assertEquals("ok", body(get(client, "http://127.0.0.1:" + own.start().getServerAddress().getPort() + "/", OPTIONS)));
    // Checked last, after the other work has had time to run, so that none of the three non-event
    // responses slipped an event in.
    assertNull(events.poll());
  }
}
