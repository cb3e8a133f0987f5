/*
 * Starts a NettyHttpService with every feature flag off, then acts on its arguments. With "serve
 * PORT" it echoes each request on loopback until the process is shut down. With "request METHOD
 * URL [BODY]" it sends one request and prints the answer. The service must be started before its
 * factories are used, since start is what creates them. Each path stops the service in its own
 * way: the serve path leaves it to a shutdown hook, the request path stops it in a finally, and a
 * wrong usage stops it before exiting with status 2.
 */
package org.mule.service.http.netty.example;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;
import org.mule.service.http.netty.impl.NettyHttpService;

/**
 * Plays the host runtime's part, and no more: starts the service, then either serves on 127.0.0.1 with a handler that
 * echoes each request, or sends one request through a client of the service.
 *
 * <pre>
 * serve PORT
 * request METHOD URL [BODY]
 * </pre>
 */
public class ExampleHost {

  public static void main(String[] args) throws Exception {
    // No runtime feature is switched on in this host.
    NettyHttpService service = new NettyHttpService(feature -> false);
    // getClientFactory returns the factory made here, and servers get the IO scheduler made here,
    // so this call must come before serve or request.
    service.start();
    if (args.length == 2 && args[0].equals("serve")) {
      // serve blocks until the JVM shuts down, and its shutdown hook stops the service, so no stop
      // follows here.
      serve(service, Integer.parseInt(args[1]));
    } else if ((args.length == 3 || args.length == 4) && args[0].equals("request")) {
      try {
        // With four arguments the fourth is the body, so "request POST URL hi" sends "hi"; with
        // three arguments the body is null and the request has no entity.
        request(service, args[1], args[2], args.length == 4 ? args[3] : null);
      } finally {
        service.stop();
      }
    } else {
      // The service was already started above, so it is stopped before the process exits with
      // status 2.
      service.stop();
      System.err.println("Usage: serve PORT | request METHOD URL [BODY]");
      System.exit(2);
    }
  }

  private static void serve(NettyHttpService service, int port) throws Exception {
    HttpServer server = service.getServerFactory()
        .create(HttpServerConfiguration.builder().setName("example").setHost("127.0.0.1").setPort(port).build());
    server.addRequestHandler("/*", (requestContext, responseCallback) -> {
      HttpRequest request = requestContext.getRequest();
      StringBuilder echo = new StringBuilder(request.getMethod()).append(' ').append(request.getUri()).append('\n');
      request.getHeaderNames()
          .forEach(name -> request.getHeaderValues(name).forEach(value -> echo.append(name).append(": ").append(value)
              .append('\n')));
      try {
        // getBytes may throw IOException; the echo then carries a note in place of the body, and
        // the answer is still sent.
        echo.append('\n').append(new String(request.getEntity().getBytes(), UTF_8));
      } catch (IOException e) {
        echo.append("\n(body unreadable: ").append(e.getMessage()).append(')');
      }
      // Every request gets a 200 text/plain answer. The status callback only reports a send that
      // failed; a success needs nothing more.
      responseCallback.responseReady(HttpResponse.builder().statusCode(200).addHeader("Content-Type", "text/plain")
          .entity(new ByteArrayHttpEntity(echo.toString().getBytes(UTF_8))).build(), new ResponseStatusCallback() {

            @Override
            public void responseSendFailure(Throwable throwable) {
              System.err.println("The response to " + request.getUri() + " could not be sent: " + throwable);
            }

            @Override
            public void responseSendSuccessfully() {}
          });
    });
    server.start();
    // The latch keeps the main thread waiting. The hook stops the service before counting down, so
    // main returns only once the service is stopped.
    CountDownLatch stopped = new CountDownLatch(1);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      service.stop();
      stopped.countDown();
    }));
    System.out.println("Serving on http://127.0.0.1:" + port + "/ until stopped");
    stopped.await();
  }

  private static void request(NettyHttpService service, String method, String url, String body) {
    HttpClient client = service.getClientFactory().create(HttpClientConfiguration.builder().setName("example").build());
    HttpRequest request = HttpRequest.builder().method(method).uri(url)
        .entity(body == null ? null : new ByteArrayHttpEntity(body.getBytes(UTF_8))).build();
    try {
      // An answer that does not come within the response timeout ends in the TimeoutException
      // branch; any other IOException from the send is printed as a plain error.
      HttpResponse response = client.send(request, HttpRequestOptions.builder().responseTimeout(10000).build());
      System.out.println(response.getStatusCode() + " " + response.getReasonPhrase());
      response.getHeaderNames()
          .forEach(name -> response.getHeaderValues(name).forEach(value -> System.out.println(name + ": " + value)));
      System.out.println();
      // The body is decoded as UTF-8 whatever charset the answer declares.
      System.out.println(new String(response.getEntity().getBytes(), UTF_8));
    } catch (TimeoutException e) {
      System.out.println("Error: timed out: " + e.getMessage());
    } catch (IOException e) {
      System.out.println("Error: " + e.getMessage());
    }
  }
}
