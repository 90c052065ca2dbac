/*
 * Builds a JSON object from the current session id and the three timing fields, which the caller
 * sets before run, and posts it to /stats through SessionInfo.post. A non-200 reply is ignored,
 * and any thrown exception is dropped.
 */
package unnamed;

import org.json.JSONObject;

/** Uploads the timing of one sampled initialization to the service. */
public final class InitializationStatsTask implements Runnable {

  long totalTime;
  long cpTime;
  boolean passthru;

  @Override
  public final void run() {
    try {
      JSONObject stats = new JSONObject();
      stats.put("SessionID", SessionInfo.getInstance().sessionId);
      stats.put("TotalTime", totalTime);
      stats.put("CPTime", cpTime);
      stats.put("Passthru", passthru);
      SessionInfo.post("/stats", stats);
    } catch (Exception x) {
      // stats are best effort
    }
  }
}
