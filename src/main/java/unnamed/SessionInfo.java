/*
 * Singleton that holds the session id and end time. Session opens run one at a time, in submit
 * order, on a single-thread executor. initSession posts the app and device details together with
 * the previous session's id and end time. It then stores the new id from the reply, clears
 * endTime, and hands the server list and config to the native proxy. post is the shared HTTP
 * helper also used by the stats and metrics uploads, and it always connects without a proxy.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.cproxy.CProxyJNI;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session with the service. sessionId and endTime hold the previous session until a new one is
 * opened, which reports them to the service.
 */
public final class SessionInfo {

  private static final SessionInfo instance = new SessionInfo();

  /**
   * BackgroundTracker and the stats and metrics uploads read this; initSession replaces it on the
   * executor thread.
   */
  public String sessionId;

  /**
   * Epoch milliseconds as a string; null after a successful open.
   */
  public String endTime;

  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  public static SessionInfo getInstance() {
    return instance;
  }

  /**
   * @return a Future of the new session's {@link ProxyConfig}, or of null when the service refuses
   * the key or can't be reached.
   */
  public Future submitSessionInit(final boolean first, final InitializationStatsTask timing) {
    // The single thread makes a startSession issued during the first open wait behind it.
    return executor.submit(new Callable() {
      @Override
      public Object call() {
        return initSession(first);
      }
    });
  }

  /** Ends the current session now and opens a new one. */
  public void startSession() {
    // Stamped before submitting, so the service gets the time the session ended, not the time the
    // queued open runs.
    endTime = String.valueOf(System.currentTimeMillis());
    submitSessionInit(false, null);
  }

  private ProxyConfig initSession(boolean first) {
    IxmelorCore core = IxmelorCore.getInstance();
    try {
      JSONObject request = new JSONObject();
      request.put("ClientKey", core.clientKey);
      request.put("SessionID", sessionId);
      request.put("SessionEndtime", endTime);
      request.put("Package", core.packageName);
      request.put("AppVersion", core.appVersion);
      request.put("SdkVersion", Ixmelor.VERSION);
      request.put("Device", DeviceInfo.getDeviceName());
      request.put("Carrier", DeviceInfo.carrierName);
      request.put("Network", networkLabel(core.context));

      JSONObject reply = post("/session", request);
      // On a non-200 reply, sessionId and endTime are kept, so a later open reports the same
      // previous session.
      if (reply == null) {
        return null;
      }

      sessionId = reply.getString("SessionID");
      endTime = null;

      JSONArray serverArray = reply.getJSONArray("Servers");
      String[] servers = new String[serverArray.length()];
      for (int i = 0; i < servers.length; i++) {
        servers[i] = serverArray.getString(i);
      }
      ProxyConfig config = new ProxyConfig(reply.getJSONObject("Config"));

      // The native side is initialized only on the first open, before it receives servers. Later
      // opens skip that and apply the new config instead.
      if (first) {
        CProxyJNI.initialize(core.context, core.clientKey);
      }
      CProxyJNI.setServers(servers, reply.getLong("ServerTime"));
      if (!first) {
        CProxyJNI.applyConfig(config);
      }
      return config;
    } catch (Exception x) {
      return null;
    }
  }

  private static String networkLabel(Context context) {
    ConnectivityManager connMgr =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
    // No active network, or a type that fromType maps to null, falls back to the NONE label.
    NetworkType type = netInfo == null ? null : NetworkType.fromType(netInfo.getType());
    return (type == null ? NetworkType.NONE : type).label;
  }

  /**
   * Posts a JSON object to the service, past the local proxy.
   *
   * @return the reply, or null when the service answers other than 200.
   */
  static JSONObject post(String path, JSONObject body) throws IOException, JSONException {
    URL url = new URL(System.getProperty("ixmelor.server", "http://localhost:8780") + path);
    // NO_PROXY bypasses the default proxy selector, so service calls never go through the local
    // proxy.
    HttpURLConnection conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
    try {
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      OutputStream out = conn.getOutputStream();
      out.write(body.toString().getBytes("UTF-8"));
      out.close();

      // A non-200 reply returns null without reading the body; connection failures throw
      // IOException to the caller.
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return null;
      }
      return new JSONObject(StreamUtils.readStream(conn.getInputStream()));
    } finally {
      // Runs on the null return and on exceptions alike.
      conn.disconnect();
    }
  }
}
