/*
 * recordRequest turns one proxied request into JSON and appends it to the pending array under the
 * object's lock. When the array reaches batchSize, it is swapped out and uploaded on the caller's
 * thread, outside the lock. flushTask, once some caller runs it, uploads whatever is pending and
 * reschedules itself on a single-thread executor every frequency milliseconds. Because takePending
 * swaps the array under the same lock, each recorded request lands in at most one upload.
 */
package unnamed;

import com.ixmelor.cproxy.CProxyJNI;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the proxied requests that the native proxy reports and uploads them to the service: a
 * full batch at once, the rest each time flushTask runs.
 */
public final class MetricsReporter {

  public boolean started = false;

  /** Uploads what pends, then runs again after the metric frequency. */
  public final Runnable flushTask = new Runnable() {
    @Override
    public void run() {
      upload(takePending());
      // Rescheduled after the upload, so the interval counts from the end of each flush. A failed
      // upload does not stop the cycle, because upload catches its own exceptions.
      executor.schedule(this, frequency, TimeUnit.MILLISECONDS);
    }
  };

  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

  /**
   * Delay in milliseconds between flushes, as passed to schedule.
   */
  private final int frequency;
  private final int batchSize;

  private JSONArray pending = new JSONArray();

  public MetricsReporter(int frequency, int batchSize) {
    this.frequency = frequency;
    this.batchSize = batchSize;
  }

  public void recordRequest(String host, String url, int method, int contentSize,
      long[] tmValues, long[] trValues) {
    JSONArray batch = null;
    try {
      JSONObject request = new JSONObject();
      request.put("Host", host);
      request.put("Url", url);
      request.put("Method", method);
      request.put("ContentSize", contentSize);
      request.put("Timings", new JSONArray(tmValues));
      request.put("Transfers", new JSONArray(trValues));

      synchronized (this) {
        pending.put(request);
        // With batchSize 2, the second request brings the length to 2 and the batch is taken at
        // once. With a batchSize of 0 or less, every request is uploaded on its own.
        if (pending.length() >= batchSize) {
          batch = takePending();
        }
      }
    } catch (JSONException x) {
      // A request that JSON cannot hold is dropped without being queued.
      return;
    }
    if (batch != null) {
      // Uploading outside the lock keeps network I/O from blocking other threads that are
      // recording requests.
      upload(batch);
    }
  }

  private synchronized JSONArray takePending() {
    JSONArray batch = pending;
    pending = new JSONArray();
    return batch;
  }

  private void upload(JSONArray requests) {
    // Skipping an empty array means a periodic flush with nothing pending posts nothing.
    if (requests.length() == 0) {
      return;
    }
    try {
      JSONObject metrics = new JSONObject();
      metrics.put("SessionID", SessionInfo.getInstance().sessionId);
      metrics.put("Passthrough", CProxyJNI.isPassthrough());
      metrics.put("Requests", requests);
      SessionInfo.post("/metrics", metrics);
    } catch (Exception x) {
      // a lost batch is not sent again
    }
  }
}
