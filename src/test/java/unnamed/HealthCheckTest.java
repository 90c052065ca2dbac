/*
 * Shuts the shadow native proxy down and checks that the health probe restarts it. It then checks
 * that a request to a local origin goes through the restarted proxy and that the request's metric
 * reaches the service. Health checks and metric flushes both run at frequency 1, so each wait is
 * short. One request stays below the default batch size of 10, so only the periodic flush can
 * upload it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SessionServer;
import stubs.ShadowCProxyJNI;

@RunWith(RobolectricTestRunner.class)
public class HealthCheckTest {

  @Test
  public void failedProbeRestartsProxy() throws Exception {
    SessionServer server = TestService.start(new JSONObject().put(TestService.KEY,
        TestService.account("HealthCheckFrequency", 1, "MetricFrequency", 1)));
    HttpServer origin = TestService.origin();
    try {
      TestService.initialize(TestService.KEY);
      String url = "http://localhost:" + origin.getAddress().getPort() + "/again";

      ShadowCProxyJNI.shutdown();

      // Waits for both a nonzero proxy port and the default selector routing the URL to it; the
      // port returns before routing does.
      TestService.await("proxy restarted", () -> TestService.proxyRoutes(URI.create(url)));
      assertEquals("hello /again", TestService.get(url));
      // One request is less than a batch: the periodic flush uploads it.
      TestService.await("request proxied", () -> server.metrics.toString().contains("again"));
    } finally {
      // Stopping with delay 0 ends the origin at once, even when an assertion failed.
      origin.stop(0);
    }
  }
}
