/*
 * Singleton that holds the SDK state flags together with the app context, client key and
 * completion callback, and launches InitTask on a new thread. When the device is offline it
 * instead registers a RetryReceiver, which later calls start again with the saved context, key and
 * callback. InitTask writes the authenticated, initialized and accelerated flags, and the public
 * API reads them.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

/**
 * Holds the SDK state and starts initialization in the background once the device is online.
 */
public class IxmelorCore {

  public static final String TAG = IxmelorCore.class.getSimpleName();
  private static IxmelorCore instance = new IxmelorCore();
  
  public boolean authenticated = false;

  public boolean initialized = false;

  public boolean accelerated = false;

  public Context context;

  public String clientKey;
  
  public String packageName;
  public String appVersion;
  
  public Runnable onReady;

  public  final void start(final Context context,final String clientKey, Runnable onComplete) {

	// A call made after success or after authentication does nothing, so a retry cannot run
	// initialization twice once a config has been accepted.
	if (initialized) {
      return;
    }
    if (authenticated) {
      return;
    }
    // Context must be an instance of Application
    if (!(context instanceof Application)) {
      // A context that is not an Application returns silently, without running the callback.
      return;
    }
    
    InitializationStatsTask timing = null;
    
    if(shouldSample()){
    	timing = new InitializationStatsTask();
    	// Starts the total-time measurement as a negative timestamp, which InitTask turns into a
    	// duration.
    	timing.totalTime = -1*System.currentTimeMillis();
    }
    
    this.context = context;
    this.packageName = context.getPackageName();
    
    this.clientKey = clientKey;

    this.onReady = onComplete;

    TelephonyManager manager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
	DeviceInfo.carrierName = manager.getNetworkOperatorName();

	PackageManager pMgr = context.getPackageManager();
    
    try {
		this.appVersion = pMgr.getPackageInfo(this.packageName, 0).versionName;
	} catch (NameNotFoundException e1) {
		// An unknown version falls back to a question mark.
		this.appVersion = "?";
	}
    
    if(NetworkUtils.isOnline(this.context)) {

    	InitTask task = new InitTask(this);
    	if(shouldSample()){
    		task.timing = timing;
    	}
    	
    	new Thread(task).start();
    	
    } else {

      // wait for connectivity, then retry initialization
      this.context.registerReceiver(
          new RetryReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
  }

  public static IxmelorCore getInstance() {
    return instance;
  }

  /**
   * onReady is cleared after it runs, so the callback passed to start runs at most once.
   */
  final void runCallback() {
	  
    if (onReady != null) {

      onReady.run();
      onReady = null;
    }
  }

  /** Sampling is performed at a rate of 5% in the SDK */
  private static boolean shouldSample() {
    // Math.random is uniform in [0,1), so a value above 0.95 occurs about 5 percent of the time.
    return Math.random() > 0.95;
  }
}
