/*
 * Periodic health probe that sends an HTTP request to a local address. On any status other than
 * 200, or on any I/O error, it asks the dispatcher to stop probing, disable routing and run a
 * restart. Caching is turned off so each probe makes a real request.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class ProbeTask implements Runnable {

  final RequestStatsDispatcher owner;

  ProbeTask(RequestStatsDispatcher owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {

    HttpURLConnection conn = null;

    try {
      URL url = new URL("http://127.0.0.1:2");
      conn = (HttpURLConnection) url.openConnection();
      conn.setUseCaches(false);

      int status = conn.getResponseCode();

      if (status != HttpURLConnection.HTTP_OK) {

        owner.restartOnFailure();
      }

    } catch (IOException x) {

      owner.restartOnFailure();

    } finally {

      if (conn != null) {
        conn.disconnect();
      }
    }
  }
}
