/*
 * Test helpers shared by every test class. start(accounts) replaces the running service and points
 * the ixmelor.server property at it. start(key) resets the SDK flags and calls initialize.
 * initialize(key) waits for the callback and for the init thread to clear it. origin serves a
 * fixed reply, get fetches through the default selector, proxyRoutes tells whether traffic goes
 * through the proxy, and await polls a condition for up to 10 seconds.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.cproxy.CProxyJNI;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.SessionServer;

/** Starts the stand-in service and an origin for a test, and initializes the SDK against them. */
final class TestService {

  static final String KEY = "IxmelorTestKey01";

  /** An account whose Config has the given settings (name, value, ...) over plain defaults. */
  static JSONObject account(Object... settings) throws JSONException {
    // org.json accepts these unquoted names. The settings passed in replace a default, so
    // account("MetricFrequency", 1) turns 5 into 1.
    JSONObject config = new JSONObject("{IsProxyEnabled:true, IsPassthrough:false, IsKeepAlive:true,"
        + " IsDNSCache:true, IsMetricCallback:true, MetricFrequency:5, MetricBatchSize:10,"
        + " HealthCheckFrequency:5, Whitelist:[], Blacklist:[]}");
    // Settings come in name and value pairs; an odd count runs past the end of the array and
    // throws.
    for (int i = 0; i < settings.length; i += 2) {
      config.put((String) settings[i], settings[i + 1]);
    }
    return new JSONObject().put("Servers", new JSONArray().put("localhost:8781")).put("Config", config);
  }

  private static SessionServer running;

  /** Starts the service with these accounts, in place of the one a previous test started. */
  static SessionServer start(JSONObject accounts) throws IOException {
    // Only one service runs at a time, so a test never posts to the one an earlier test started.
    if (running != null) {
      running.stop();
    }
    // Port 0 lets the system choose a free port. post reads the property on every call, so later
    // requests reach this service.
    SessionServer server = running = new SessionServer(0, accounts);
    System.setProperty("ixmelor.server", "http://localhost:" + server.getPort());
    return server;
  }

  /** Initializes as a new app start would; the latch counts down in the callback. */
  static CountDownLatch start(String key) {
    IxmelorCore core = IxmelorCore.getInstance();
    // Clears the flags so that each test sees only this start's result. For example,
    // serviceAnswerSetsFlags expects false after a start that set true.
    core.authenticated = core.initialized = core.accelerated = false;
    CountDownLatch done = new CountDownLatch(1);
    Ixmelor.initialize(RuntimeEnvironment.getApplication(), key, done::countDown);
    return done;
  }

  /** Initializes as a new app start would, and waits for the callback. */
  static void initialize(String key) throws InterruptedException {
    // Fails the test if the callback does not come within 10 seconds.
    assertTrue("callback", start(key).await(10, TimeUnit.SECONDS));
    // The init thread clears the callback after it has run; a new start must not race it.
    await("callback cleared", () -> IxmelorCore.getInstance().onReady == null);
  }

  /** An origin that answers each path with "hello " and the path. */
  static HttpServer origin() throws IOException {
    // Bound to loopback on a free port; a backlog of 0 uses the system default.
    HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    origin.createContext("/", exchange -> {
      byte[] body = ("hello " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
      // The length is known in advance, so the reply is sent with a fixed length.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    origin.start();
    return origin;
  }

  /** GETs the URL as an app would, through the default proxy selector. */
  static String get(String url) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    try {
      return StreamUtils.readStream(conn.getInputStream());
    } finally {
      conn.disconnect();
    }
  }

  /**
   * Whether the proxy runs and the default selector sends the URI to it. A restart has its port at
   * native init, but routes traffic back to it only after that.
   */
  static boolean proxyRoutes(URI uri) {
    // True only when the native proxy has a port and the first proxy chosen for the URI is an HTTP
    // proxy rather than NO_PROXY.
    return CProxyJNI.getProxyPort() != 0
        && ProxySelector.getDefault().select(uri).get(0).type() == Proxy.Type.HTTP;
  }

  static void await(String what, BooleanSupplier condition) throws InterruptedException {
    // Polls every 50 ms for up to 10 seconds. The final check after the loop lets a condition that
    // turns true at the deadline still pass, and names what failed otherwise.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertTrue(what, condition.getAsBoolean());
  }
}
