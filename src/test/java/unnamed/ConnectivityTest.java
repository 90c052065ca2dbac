/*
 * Robolectric tests that change the network through shadowed ConnectivityManager and WifiManager
 * state plus broadcasts. They check proxy routing, health probing, session reopening and
 * background session reporting against a service started fresh for each test with
 * HealthCheckFrequency 1. The network and wifi helpers set the shadow state, send the broadcast,
 * then idle the main looper, so receivers have run before the assertions that follow.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.cproxy.CProxyJNI;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.SessionServer;
import stubs.ShadowCProxyJNI;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

  /**
   * A connected mobile network, used to bring the device back online.
   */
  private static final NetworkInfo MOBILE = ShadowNetworkInfo.newInstance(
      NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
      NetworkInfo.State.CONNECTED);

  private Application app;
  private SessionServer server;

  @Before
  public void startServer() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // HealthCheckFrequency 1 makes probes frequent enough for the short sleeps and waits below.
    server = TestService.start(new JSONObject()
        .put(TestService.KEY, TestService.account("HealthCheckFrequency", 1)));
    // A static field that outlives each test; clearing it keeps a network name left by an earlier
    // test from counting as the current one.
    ConnectivityReceiver.networkName = null;
  }

  @Test
  public void offlineSendsTrafficDirectAndStopsProbing() throws Exception {
    TestService.initialize(TestService.KEY);
    URI uri = URI.create("http://example.test/");

    // Going offline must make the default selector send traffic direct at once.
    network(null);
    assertEquals(Collections.singletonList(Proxy.NO_PROXY), ProxySelector.getDefault().select(uri));
    Thread.sleep(200); // a probe already running ends against the live proxy
    ShadowCProxyJNI.shutdown();
    // Long enough for probes to have run if they were still going. A nonzero port would mean one
    // restarted the proxy while offline.
    Thread.sleep(2500);
    assertEquals("no probe restarted the proxy", 0, CProxyJNI.getProxyPort());

    network(MOBILE);
    // Coming back online resumes probing, which finds the proxy down and restarts it.
    TestService.await("probing restarted the proxy", () -> TestService.proxyRoutes(uri));
  }

  @Test
  public void onlineAfterFailedRestartKeepsTrafficDirect() throws Exception {
    TestService.initialize(TestService.KEY);
    // Makes the shadow native init fail so a restart after shutdown leaves the proxy
    // uninitialized. The flag is static, hence the reset in finally.
    ShadowCProxyJNI.failInit = true;
    try {
      ShadowCProxyJNI.shutdown();
      TestService.await("restart failed", () -> !CProxyJNI.isInitialized());

      network(MOBILE);
      // Coming online without a running proxy must still leave traffic direct.
      assertEquals(Collections.singletonList(Proxy.NO_PROXY),
          ProxySelector.getDefault().select(URI.create("http://example.test/")));
    } finally {
      ShadowCProxyJNI.failInit = false;
    }
  }

  @Test
  public void networkChangeOpensNewSession() throws Exception {
    TestService.initialize(TestService.KEY);
    String first = SessionInfo.getInstance().sessionId;

    // Only the change from home to office is expected to open a session, making two with the
    // initial one.
    wifi("home");
    wifi("office");
    TestService.await("session for the new Wi-Fi", () -> server.sessions.size() == 2);
    // The new session request reports the first session's id as the one that ended.
    assertEquals(first, server.sessions.get(1).getString("SessionID"));

    network(MOBILE);
    TestService.await("session for mobile", () -> server.sessions.size() == 3);
    // The mobile session reports the id the service gave the Wi-Fi session, so sessions chain one
    // to the next.
    assertEquals(server.sessions.get(1).getString("NewSessionID"),
        server.sessions.get(2).getString("SessionID"));
  }

  @Test
  public void offlineStartInitializesWhenOnline() throws Exception {
    // No active network before start, so initialization must wait and post no session.
    shadowOf(connectivityManager()).setActiveNetworkInfo(null);
    CountDownLatch done = TestService.start(TestService.KEY);
    assertTrue(server.sessions.isEmpty());

    network(MOBILE);
    // The network broadcast alone must finish initialization and fire the callback within 10
    // seconds.
    assertTrue(done.await(10, TimeUnit.SECONDS));
    assertTrue(Ixmelor.isInitialized());
  }

  @Test
  public void backgroundSessionIsReportedAtNextStart() throws Exception {
    TestService.initialize(TestService.KEY);
    String session = SessionInfo.getInstance().sessionId;
    // Same file name and keys that BackgroundTracker writes.
    SharedPreferences preferences = app.getSharedPreferences("NMSessionFile", Context.MODE_PRIVATE);
    ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

    // Stopping the only activity marks background. Restarting clears the saved id, and the final
    // stop saves the current session again for the next start to report.
    activity.pause().stop();
    assertTrue(preferences.getBoolean("WAS_IN_BACKGROUND", false));
    activity.restart();
    assertFalse(preferences.contains("NMSessionID"));
    assertFalse(preferences.getBoolean("WAS_IN_BACKGROUND", true));
    activity.stop();

    TestService.initialize(TestService.KEY);
    // The second session request, from the new initialize, must carry the session saved at the
    // last stop.
    assertEquals(session, server.sessions.get(1).getString("SessionID"));
  }

  private ConnectivityManager connectivityManager() {
    return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  private void network(NetworkInfo active) {
    shadowOf(connectivityManager()).setActiveNetworkInfo(active);
    // The intent needs a network type even when going offline, so TYPE_WIFI is sent with a null
    // active network.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE,
            active == null ? ConnectivityManager.TYPE_WIFI : active.getType()));
    // Runs the queued broadcast receivers on the main looper before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void wifi(String ssid) {
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID(ssid);
    // The SSID is read from the WifiManager connection info, so it is set before the state-change
    // broadcast.
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            NetworkInfo.State.CONNECTED)));
    shadowOf(Looper.getMainLooper()).idle();
  }
}
