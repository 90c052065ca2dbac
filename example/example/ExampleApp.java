/*
 * Runs the SDK inside a Robolectric test app. App.onCreate starts initialization with the key from
 * the ixmelor.key property. The test waits on the shared latch, prints the SDK flags, then fetches
 * each URL listed in ixmelor.url. The latch is counted down either by the SDK's ready callback or
 * when initialize rejects its arguments, so a bad key does not hold the test for the full timeout.
 */
package example;

import android.app.Application;

import com.ixmelor.api.Ixmelor;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An app that uses the SDK, run under Robolectric:
 * mvn -q test -Dtest=ExampleApp -Dixmelor.key=KEY -Dixmelor.url=URL[,URL]
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.App.class)
public class ExampleApp {

  static final CountDownLatch ready = new CountDownLatch(1);

  public static class App extends Application {
    @Override
    public void onCreate() {
      super.onCreate();
      try {
        // The key is null when the property is unset, and initialize rejects a null key with
        // IllegalArgumentException.
        Ixmelor.initialize(this, System.getProperty("ixmelor.key"), ready::countDown);
      } catch (IllegalArgumentException x) {
        System.out.println("Ixmelor.initialize: " + x);
        ready.countDown();
      }
    }
  }

  @Test
  public void run() throws Exception {
    // await returns false after 30 seconds instead of throwing, so the test goes on and prints
    // whatever flags are set by then.
    ready.await(30, TimeUnit.SECONDS);
    System.out.println("authenticated=" + Ixmelor.isAuthenticated()
        + " initialized=" + Ixmelor.isInitialized() + " accelerated=" + Ixmelor.isAccelerated());

    // An unset property yields "", which splits into one empty string; the check below skips it,
    // and it also skips blank entries such as the middle one in "a,,b".
    for (String url : System.getProperty("ixmelor.url", "").split(",")) {
      if (!url.isEmpty()) {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        System.out.println(url + " -> " + conn.getResponseCode());
        conn.disconnect();
      }
    }
    // One metric period of stubs/accounts.json (5 s), so the service logs the upload.
    Thread.sleep(6000);
  }
}
