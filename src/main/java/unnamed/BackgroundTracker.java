/*
 * Counts the activities that have started and not yet stopped. The first start clears the saved
 * session keys in the private NMSessionFile preferences and marks the app as foreground. The last
 * stop writes the current session id and the time in milliseconds, and marks the app as
 * background, so the values outlive the process until the next start.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Saves the session when the app's last activity stops, so that the next start reports it, and
 * clears it when an activity starts again.
 */
final class BackgroundTracker implements Application.ActivityLifecycleCallbacks {

  /**
   * Only the lifecycle callbacks below change this count.
   */
  private int started = 0;

  private static SharedPreferences preferences(Activity activity) {
    return activity.getApplicationContext().getSharedPreferences("NMSessionFile", Context.MODE_PRIVATE);
  }

  @Override
  public void onActivityStarted(Activity activity) {
    // Post-increment means only the 0 to 1 step clears the keys. For example, two activities
    // starting give counts 1 and 2, and only the first clears.
    if (started++ == 0) {
      preferences(activity).edit()
          .remove("NMSessionID")
          .remove("NMSessionEndtime")
          .putBoolean("WAS_IN_BACKGROUND", false)
          .apply();
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    // An activity started before this tracker was registered stops from a count of zero.
    if (--started <= 0) {
      started = 0;
      // apply updates the in-memory preferences at once and writes them to disk in the background.
      preferences(activity).edit()
          .putString("NMSessionID", SessionInfo.getInstance().sessionId)
          .putString("NMSessionEndtime", String.valueOf(System.currentTimeMillis()))
          .putBoolean("WAS_IN_BACKGROUND", true)
          .apply();
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

  @Override
  public void onActivityResumed(Activity activity) {}

  @Override
  public void onActivityPaused(Activity activity) {}

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

  @Override
  public void onActivityDestroyed(Activity activity) {}
}
