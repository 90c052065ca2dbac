/*
 * Schedules ProbeTask at a fixed interval on a single-thread executor. When a probe fails, it
 * stops the schedule and queues HealthCheckTask on the same executor. Each init call replaces the
 * static instance, and getInstance returns null until InitTask calls init. start and stop are
 * synchronized and guarded by the scheduled flag, so repeated calls do not stack schedules.
 */
package unnamed;

import android.os.HandlerThread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RequestStatsDispatcher {

  private static final String TAG = RequestStatsDispatcher.class.getSimpleName();
  
  final private ScheduledExecutorService executor;

  private final int DEFAULT_INTERVAL = 3000; //ms
  
  private ScheduledFuture scheduledTask;

  private boolean scheduled = false;

  private int interval;
  
  private static RequestStatsDispatcher instance;

  public static void init(int interval)
  {
	  instance = new RequestStatsDispatcher(interval);
  }
  
  public static RequestStatsDispatcher getInstance(){
	  return instance;
  }
  
  private RequestStatsDispatcher(int interval) {

    // Zero or negative intervals fall back to 3000 ms.
    if (interval <= 0) {
      this.interval = DEFAULT_INTERVAL;
    } else {
      this.interval = interval;
    }

    HandlerThread statsThread = new HandlerThread("NMRequestStatsDispatcher");
    statsThread.start();

    executor = Executors.newSingleThreadScheduledExecutor();
  }

  public final synchronized void start() {

    if( !IxmelorCore.getInstance().initialized )
      return;

    if (!scheduled) {
      // The first probe runs at once, then again every interval milliseconds.
      scheduledTask =
          executor.scheduleAtFixedRate(
              new ProbeTask(this), 0, interval, TimeUnit.MILLISECONDS);

      scheduled = true;
    }
  }

  public final synchronized void stop() {
    if (scheduled) {
      // cancel(true) interrupts a probe that is already running.
      if (scheduledTask != null) scheduledTask.cancel(true);

      scheduled = false;
    }
  }

  final void restartOnFailure() {

    stop();

    IxmelorProxySelector.setEnabled(false);

    // The health check runs on the same single thread as the probes, so it never overlaps one.
    executor.submit(new HealthCheckTask(this));
  }
}
