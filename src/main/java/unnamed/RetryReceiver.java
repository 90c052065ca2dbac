/*
 * Waits for a connectivity broadcast that shows an active, connected network. It then unregisters
 * itself and calls IxmelorCore.start again with the context, key and callback saved by the first
 * attempt. Broadcasts without extras are ignored.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Retries initialization once a network connection is available again, then unregisters itself.
 */
public class RetryReceiver extends BroadcastReceiver {

  public static final String TAG = RetryReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {

    if (intent.getExtras() != null) {

      ConnectivityManager connectivityManager =
          ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

      if (networkInfo != null && networkInfo.isConnected()) {

        // Unregistering before calling start stops a later broadcast from launching a second
        // attempt. If start finds the device offline again, it registers a new receiver.
        context.unregisterReceiver(this);
        
        IxmelorCore core = IxmelorCore.getInstance();
        
        try{
        	core.start(core.context, core.clientKey, core.onReady );
        } catch (Throwable t) {
          // initialization errors are not propagated
        }
        
      }
    }
  }
}
