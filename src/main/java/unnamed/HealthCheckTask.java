/*
 * Runs on the dispatcher's executor after a failed probe. It restarts the native proxy, then
 * resumes probing if the proxy came back or stops probing if it did not.
 */
package unnamed;

import com.ixmelor.cproxy.CProxyJNI;

final class HealthCheckTask implements Runnable {

  final RequestStatsDispatcher owner;

  HealthCheckTask(RequestStatsDispatcher owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {

    boolean restarted = CProxyJNI.restart();

    if(restarted) {
      owner.start();
    } else {
      owner.stop();
    }
  }

}
