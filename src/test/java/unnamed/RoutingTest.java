/*
 * Checks the request path and the config rules. Requests made after initialization go through the
 * proxy, and a full batch of their metrics reaches the service with host and full URL. The
 * whitelist, the blacklist, the probe URI, the https scheme and the enabled flag decide what
 * IxmelorProxySelector proxies. ProxyConfig picks its list mode, converts the metric frequency and
 * rejects a missing field. The init timing task posts its values to /stats.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SessionServer;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

  @Test
  public void appRequestsGoThroughProxyAndMetricsReachService() throws Exception {
    // A batch size of 2 means the two requests below fill one batch, uploaded at once rather than
    // by the periodic flush.
    SessionServer server = TestService.start(
        new JSONObject().put(TestService.KEY, TestService.account("MetricBatchSize", 2)));
    HttpServer origin = TestService.origin();
    String base = "http://localhost:" + origin.getAddress().getPort();
    try {
      TestService.initialize(TestService.KEY);

      // TestService.get uses the default selector that initialization installed, so both requests
      // go through the local proxy.
      assertEquals("hello /one", TestService.get(base + "/one"));
      assertEquals("hello /two", TestService.get(base + "/two?x=1"));
    } finally {
      origin.stop(0);
    }
    // The upload happens off the test thread, so the check polls for it.
    TestService.await("a full batch uploaded", () -> server.metrics.size() == 1);
    JSONObject upload = server.metrics.get(0);
    assertEquals(SessionInfo.getInstance().sessionId, upload.getString("SessionID"));
    JSONArray requests = upload.getJSONArray("Requests");
    Set<String> urls = new HashSet<>();
    for (int i = 0; i < requests.length(); i++) {
      assertEquals("localhost", requests.getJSONObject(i).getString("Host"));
      urls.add(requests.getJSONObject(i).getString("Url"));
    }
    // The query string stays part of the recorded Url.
    assertEquals(new HashSet<>(Arrays.asList(base + "/one", base + "/two?x=1")), urls);
  }

  @Test
  public void hostListsDecideWhatIsProxied() throws Exception {
    // An unresolved address that is never connected to; select only hands it back.
    Proxy local = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", 7));
    List<Proxy> proxied = Collections.singletonList(local);
    List<Proxy> direct = Collections.singletonList(Proxy.NO_PROXY);
    // The proxy is static, so every selector built below returns this one.
    IxmelorProxySelector.setProxies(local);

    ProxySelector whitelist = selector("Whitelist", "listed.test");
    assertEquals(proxied, whitelist.select(URI.create("http://listed.test/a")));
    assertEquals(direct, whitelist.select(URI.create("http://other.test/a")));
    // The probe URI is proxied though it is not in the whitelist.
    assertEquals(proxied, whitelist.select(URI.create("http://127.0.0.1:2")));
    // https always goes to the previous selector, even for a listed host.
    assertEquals(direct, whitelist.select(URI.create("https://listed.test/a")));

    ProxySelector blacklist = selector("Blacklist", "listed.test");
    assertEquals(direct, blacklist.select(URI.create("http://listed.test/a")));
    assertEquals(proxied, blacklist.select(URI.create("http://other.test/a")));

    // No host is added, so both lists stay empty and every http host is proxied.
    ProxySelector none = selector("Whitelist", null);
    assertEquals(proxied, none.select(URI.create("http://other.test/a")));

    // Disabling overrides the lists. The flag is static, so it is turned back on for later tests.
    IxmelorProxySelector.setEnabled(false);
    assertEquals(direct, none.select(URI.create("http://other.test/a")));
    IxmelorProxySelector.setEnabled(true);
  }

  @Test
  public void configParsingRules() throws Exception {
    // With both lists set, the whitelist wins. A MetricFrequency of 7 becomes 7000, so the config
    // holds milliseconds.
    JSONObject json = TestService.account("MetricFrequency", 7).getJSONObject("Config")
        .put("Whitelist", new JSONArray().put("white.test"))
        .put("Blacklist", new JSONArray().put("black.test"));
    ProxyConfig config = new ProxyConfig(json);
    assertEquals(ListMode.WHITELIST, config.listMode);
    assertEquals(Collections.singletonList("white.test"), config.hosts);
    assertEquals(7000, config.metricFrequency);

    // A config missing one required field parses to parsed == false.
    json.remove("IsDNSCache");
    assertFalse(new ProxyConfig(json).parsed);
  }

  private static ProxySelector selector(String list, String host) throws Exception {
    JSONObject json = TestService.account().getJSONObject("Config");
    if (host != null) {
      json.put(list, new JSONArray().put(host));
    }
    ProxyConfig config = new ProxyConfig(json);
    assertTrue(config.parsed);
    // ProxySelector.of(null) returns NO_PROXY for every URI, which is where the direct results
    // come from.
    return new IxmelorProxySelector(ProxySelector.of(null), config.listMode, config.hosts);
  }

  @Test
  public void initTimingReachesService() throws Exception {
    // No account is needed, because the stats call does not open a session.
    SessionServer server = TestService.start(new JSONObject());
    // Set directly, because no session has been opened in this test.
    SessionInfo.getInstance().sessionId = "timed-session";
    InitializationStatsTask timing = new InitializationStatsTask();
    timing.totalTime = 250;
    timing.cpTime = 40;
    timing.passthru = true;

    // Runs synchronously on the test thread, so the stats are recorded once run returns.
    timing.run();

    JSONObject stats = server.stats.get(0);
    assertEquals("timed-session", stats.getString("SessionID"));
    assertEquals(250, stats.getLong("TotalTime"));
    assertEquals(40, stats.getLong("CPTime"));
    assertTrue(stats.getBoolean("Passthru"));
  }
}
