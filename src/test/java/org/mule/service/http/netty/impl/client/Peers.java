/*
 * Raw loopback socket peers and client factories for the client tests. A socket peer is built from
 * a Conversation: listen accepts connections and runs each one on its own daemon thread, and the
 * helpers below read and write HTTP on that socket. Errors in peers are swallowed, so closing a
 * socket is how a peer is stopped. Clients all share one scheduler and are started before they are
 * handed out, so tests can send at once.
 */
package org.mule.service.http.netty.impl.client;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;
import org.mule.service.http.netty.impl.server.ServerTestSupport;

/**
 * Peers on 127.0.0.1 for the client tests: raw socket peers, each connection on its own daemon thread, and replies of the
 * project's server; and clients on a test executor, built as the service's factory builds them.
 */
public final class Peers {

  /**
   * Shared by every client that client() builds.
   */
  static final ScheduledExecutorService IO = Executors.newScheduledThreadPool(4);

  interface Conversation {

    void talk(Socket socket) throws Exception;
  }

  private Peers() {}

  /**
   * Port 0 lets the OS pick a free port, which callers read back with getLocalPort. The accept
   * loop only ends when accept throws, which happens once the server socket is closed; daemon
   * swallows that exception.
   */
  static ServerSocket listen(Conversation conversation) throws IOException {
    ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    daemon(() -> {
      while (true) {
        Socket socket = server.accept();
        daemon(() -> {
          // The connection is closed as soon as the conversation returns or throws, so a peer that
          // must keep it open has to block inside talk.
          try (socket) {
            conversation.talk(socket);
          }
        });
      }
    });
    return server;
  }

  interface Task {

    void run() throws Exception;
  }

  /**
   * Daemon threads keep a hung peer from holding the JVM open after the tests finish.
   */
  static void daemon(Task task) {
    Thread thread = new Thread(() -> {
      try {
        task.run();
      } catch (Exception e) {
        // the connection or the listening socket was closed
      }
    });
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Copies both ways between two sockets until the first one ends.
   */
  static void pipe(Socket a, Socket b) throws IOException {
    // One direction runs on a new thread and the other on the caller, so the call returns when a's
    // input ends, whatever the other direction is doing.
    daemon(() -> b.getInputStream().transferTo(a.getOutputStream()));
    a.getInputStream().transferTo(b.getOutputStream());
  }

  /**
   * @return the head of a message, blank line included, or null at the end of the stream.
   */
  public static String readHead(InputStream in) throws IOException {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    // Reads one byte at a time so that nothing after the blank line is consumed, which leaves the
    // body in the stream for readBody or a tunnel.
    for (int b; (b = in.read()) != -1;) {
      head.write(b);
      if (head.toString(ISO_8859_1).endsWith("\r\n\r\n")) {
        return head.toString(ISO_8859_1);
      }
    }
    return null;
  }

  static String header(String head, String name) {
    // The pattern is case-insensitive and multiline, and only the first match counts; for example
    // "content-length:  5 \r\n" gives "5". The name is put into the regex as it is.
    Matcher matcher = Pattern.compile("(?im)^" + name + ":\\s*(.*?)\\s*$").matcher(head);
    return matcher.find() ? matcher.group(1) : null;
  }

  public static String readBody(InputStream in, String head) throws IOException {
    String length = header(head, "Content-Length");
    // A head with no Content-Length reads no body and gives an empty string.
    return new String(in.readNBytes(length == null ? 0 : Integer.parseInt(length)), ISO_8859_1);
  }

  static void respond(Socket socket, String statusAndHeaders, String body) throws IOException {
    // Content-Length is the character count, which equals the byte count only because ISO-8859-1
    // writes one byte per character.
    socket.getOutputStream().write(("HTTP/1.1 " + statusAndHeaders + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
        .getBytes(ISO_8859_1));
  }

  static NettyHttpClient client(UnaryOperator<NettyHttpClient.Builder> config) {
    // The defaults come first so that config can override any of them.
    NettyHttpClient client = config.apply(NettyHttpClient.builder().withName("test").withIOTasksScheduler(IO)
        .withMaxConnections(-1)).build();
    client.start();
    return client;
  }

  static void reply(HttpResponseReadyCallback callback, int status, String body) {
    reply(callback, HttpResponse.builder().statusCode(status).entity(new ByteArrayHttpEntity(body.getBytes(ISO_8859_1))).build());
  }

  static void reply(HttpResponseReadyCallback callback, HttpResponse response) {
    callback.responseReady(response, ServerTestSupport.NO_STATUS);
  }
}
