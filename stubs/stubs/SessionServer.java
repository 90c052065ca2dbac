// Stand-in for the SDK's service (see the class comment and README).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Stand-in for the SDK's service, which can't be had here. It reads its accounts (client key to
 * Servers and Config) from a JSON file, opens sessions for known keys (401 for others), and keeps
 * and logs the sessions, the previous sessions they report, and the metrics and stats it receives.
 * Run: main(port, accountsFile), by default 8780 and stubs/accounts.json.
 */
public class SessionServer {

  public final List<JSONObject> sessions = new CopyOnWriteArrayList<>();
  public final List<JSONObject> metrics = new CopyOnWriteArrayList<>();
  public final List<JSONObject> stats = new CopyOnWriteArrayList<>();

  private final JSONObject accounts;
  private final HttpServer server;

  public SessionServer(int port, JSONObject accounts) throws IOException {
    this.accounts = accounts;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/session", exchange -> handle(exchange, "/session"));
    server.createContext("/metrics", exchange -> handle(exchange, "/metrics"));
    server.createContext("/stats", exchange -> handle(exchange, "/stats"));
    server.start();
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8780;
    String file = args.length > 1 ? args[1] : "stubs/accounts.json";
    new SessionServer(port, new JSONObject(Files.readString(Paths.get(file))));
    System.out.println("SessionServer on http://localhost:" + port + " with accounts of " + file);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange, String path) throws IOException {
    int status = 200;
    JSONObject reply = new JSONObject();
    try {
      JSONObject request = new JSONObject(
          new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      if (path.equals("/session")) {
        JSONObject account = accounts.optJSONObject(request.optString("ClientKey"));
        if (account == null) {
          status = 401;
          log("refused key " + request.optString("ClientKey"));
        } else {
          reply.put("SessionID", UUID.randomUUID().toString());
          reply.put("ServerTime", System.currentTimeMillis());
          reply.put("Servers", account.getJSONArray("Servers"));
          reply.put("Config", account.getJSONObject("Config"));
          request.put("NewSessionID", reply.getString("SessionID"));
          sessions.add(request);
          log("session " + request);
        }
      } else if (path.equals("/metrics")) {
        metrics.add(request);
        log("metrics " + request);
      } else {
        stats.add(request);
        log("stats " + request);
      }
    } catch (Exception x) {
      status = 400;
      log("bad request to " + path + ": " + x);
    }
    byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static void log(String line) {
    System.out.println("[SessionServer] " + line);
  }
}
