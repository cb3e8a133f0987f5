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

import org.junit.jupiter.api.Test;
import org.mule.runtime.http.api.domain.entity.InputStreamHttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.sse.client.ServerSentEvent;
import org.mule.runtime.http.api.sse.client.SseSource;
import org.mule.runtime.http.api.sse.client.SseSourceConfig;

class SseTest extends ClientJobs {

  @Test
  void sourceHandsEachEventToItsListenersUntilClosed() throws Exception {
    PipedOutputStream events = new PipedOutputStream();
    PipedInputStream body = new PipedInputStream(events);
    List<String> requests = new CopyOnWriteArrayList<>();
    int port = server(b -> b, (context, callback) -> {
      requests.add(context.getRequest().getMethod() + " " + context.getRequest().getHeaderValue("Accept"));
      Peers.reply(callback, HttpResponse.builder().entity(new InputStreamHttpEntity(body)).build());
    });
    SseSource source = client(b -> b.withResponseStreamingEnabled(true))
        .sseSource(SseSourceConfig.fromUrl("http://127.0.0.1:" + port + "/events"));
    BlockingQueue<ServerSentEvent> greetings = new LinkedBlockingQueue<>();
    BlockingQueue<ServerSentEvent> all = new LinkedBlockingQueue<>();
    source.register("greeting", greetings::add);
    source.register(all::add);
    source.open();
    events.write(": a comment\nevent: greeting\ndata: hello\ndata: world\nid: 7\n\ndata: plain\n\n".getBytes(UTF_8));
    events.flush();
    ServerSentEvent greeting = all.poll(5, SECONDS);
    assertEquals("greeting|hello\nworld|7", greeting.getName() + "|" + greeting.getData() + "|" + greeting.getId());
    ServerSentEvent plain = all.poll(5, SECONDS);
    assertEquals("message|plain|7", plain.getName() + "|" + plain.getData() + "|" + plain.getId());
    assertSame(greeting, greetings.poll());
    assertEquals(List.of("GET text/event-stream"), requests);
    source.close();
    events.write("data: late\n\n".getBytes(UTF_8));
    events.flush();
    assertNull(all.poll(300, MILLISECONDS));
  }
}
