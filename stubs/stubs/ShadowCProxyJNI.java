// Stand-in for the native proxy library libcproxy.so (see the class comment and README).
package stubs;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native proxy library libcproxy.so, which can't be had here: a Robolectric shadow
 * of CProxyJNI's native methods. init() starts a small HTTP proxy on an ephemeral 127.0.0.1 port. It
 * serves one request a connection: the health probe (127.0.0.1:2) is answered 200, any other
 * request is forwarded directly to its origin (there are no tunnel servers here) and the reply
 * relayed; then, with value 4 (metric callback) on, it reports the request to
 * CProxyJNI.reportMetrics.
 */
@Implements(CProxyJNI.class)
public class ShadowCProxyJNI {

  private static final List<String> METHODS =
      Arrays.asList("GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "PATCH");

  private static final AtomicInteger requestIds = new AtomicInteger();

  private static ServerSocket server;
  private static String clientKey;
  private static long serverTime;
  private static String[] serverList;
  private static final int[] values = new int[5];

  /** Tests set it to make init fail, as a native init that returns an error would. */
  public static volatile boolean failInit;

  @Implementation
  protected static synchronized int init() {
    if (failInit) {
      return -1;
    }
    if (server != null && !server.isClosed()) {
      return 1;
    }
    try {
      server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    } catch (IOException x) {
      return -1;
    }
    final ServerSocket listening = server;
    Thread acceptor = new Thread(() -> {
      while (!listening.isClosed()) {
        try {
          Socket client = listening.accept();
          new Thread(() -> serve(client)).start();
        } catch (IOException x) {
          // closed
        }
      }
    }, "cproxy-accept");
    acceptor.setDaemon(true);
    acceptor.start();
    return 0;
  }

  /** Stops the proxy; tests call it to stand for a crash of the native side. */
  @Implementation
  public static synchronized int shutdown() {
    try {
      if (server != null) {
        server.close();
      }
    } catch (IOException x) {
      // already closed
    }
    server = null;
    return 0;
  }

  @Implementation
  protected static synchronized int getPort() {
    return server == null ? 0 : server.getLocalPort();
  }

  @Implementation
  protected static boolean setServerList(String[] servers) {
    serverList = servers;
    return servers.length > 0;
  }

  @Implementation
  protected static void setClientKey(String key) {
    clientKey = key;
  }

  @Implementation
  protected static void setServerTime(long time) {
    serverTime = time;
  }

  @Implementation
  protected static void setValue(int key, int value) {
    if (key >= 1 && key <= 4) {
      values[key] = value;
    }
  }

  private static void serve(Socket client) {
    try (Socket socket = client) {
      InputStream in = socket.getInputStream();
      OutputStream out = socket.getOutputStream();
      String[] requestLine = readLine(in).split(" ");
      String method = requestLine[0];
      URI uri = new URI(requestLine[1]);

      StringBuilder headers = new StringBuilder();
      int contentLength = 0;
      for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
        String name = line.substring(0, line.indexOf(':')).trim().toLowerCase();
        if (name.equals("content-length")) {
          contentLength = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
        }
        if (!name.equals("connection") && !name.startsWith("proxy-") && !name.equals("keep-alive")) {
          headers.append(line).append("\r\n");
        }
      }
      byte[] body = in.readNBytes(contentLength);

      if ("127.0.0.1".equals(uri.getHost()) && uri.getPort() == 2) {
        out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
            .getBytes(StandardCharsets.ISO_8859_1));
        return;
      }

      long begin = System.currentTimeMillis();
      int port = uri.getPort() == -1 ? 80 : uri.getPort();
      String path = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
      if (uri.getRawQuery() != null) {
        path += "?" + uri.getRawQuery();
      }
      long connected;
      long received = 0;
      try (Socket origin = new Socket(uri.getHost(), port)) {
        connected = System.currentTimeMillis();
        OutputStream toOrigin = origin.getOutputStream();
        toOrigin.write((method + " " + path + " " + requestLine[2] + "\r\n" + headers
            + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        toOrigin.write(body);
        toOrigin.flush();

        InputStream fromOrigin = origin.getInputStream();
        byte[] buffer = new byte[8192];
        for (int read = fromOrigin.read(buffer); read != -1; read = fromOrigin.read(buffer)) {
          out.write(buffer, 0, read);
          received += read;
        }
        out.flush();
      }
      long end = System.currentTimeMillis();

      if (values[4] == 1) {
        CProxyJNI.reportMetrics(requestIds.incrementAndGet(), uri.getHost(), port,
            uri.toString(), METHODS.indexOf(method), (int) received,
            new long[] {connected - begin, end - begin},
            new long[] {body.length, received});
      }
    } catch (Exception x) {
      // the client sees the connection close
    }
  }

  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int next = in.read(); next != -1 && next != '\n'; next = in.read()) {
      if (next != '\r') {
        line.write(next);
      }
    }
    return line.toString(StandardCharsets.ISO_8859_1);
  }
}
