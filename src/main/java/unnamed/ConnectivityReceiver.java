/*
 * Tracks which network the device is on and starts a new session when it changes. On every
 * broadcast it then turns probing and proxy routing off or on according to connectivity.
 * networkName is shared static state holding either a Wi-Fi SSID or NM_MOBILE for mobile data. The
 * first network seen is only recorded; a later, different network starts a session.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.ixmelor.cproxy.CProxyJNI;

@SuppressLint("NewApi")
public final class ConnectivityReceiver extends BroadcastReceiver {

	public static final String TAG = RetryReceiver.class.getSimpleName();


	public static String networkName;

	@Override
	public final void onReceive(Context context, Intent intent) {

		
		if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
		{
		    NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		    if (netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnected()) {
		    	
		            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		            final String SSID = wifiInfo.getSSID();
		        

		            // The first Wi-Fi network seen is only recorded, and no new session starts.
		            if(networkName==null)
		            {
		            	networkName = SSID;
	
		            } else{
		            	
		            	// The placeholder SSID reported when the name is unavailable is ignored,
		            	// and the comparison ignores case. Switching between two Wi-Fi networks
		            	// therefore starts one new session per change.
		            	if( !SSID.equalsIgnoreCase("<unknown ssid>") && !SSID.equalsIgnoreCase(networkName) )
		            	{
		            		networkName = SSID;
		            		SessionInfo.getInstance().startSession();
		            	}
		            }
		            
		            
		        }
		 
		}else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			
			 final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			 
			 // From API 17 the network type comes from the EXTRA_NETWORK_TYPE extra; older
			 // releases read it from the NetworkInfo extra.
			 int networkType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? intent.getExtras().getInt(ConnectivityManager.EXTRA_NETWORK_TYPE) : ((NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO)).getType();
			 
			 final boolean isMobile = networkType == ConnectivityManager.TYPE_MOBILE;
			 
			 NetworkInfo activeNetInfo = connMgr.getNetworkInfo(networkType);
			 
			 // Only mobile connections are handled in this branch; Wi-Fi changes are handled by
			 // the NETWORK_STATE_CHANGED branch above.
			 if(isMobile && activeNetInfo.isConnected())
			 {
				 if(networkName==null) 
				 {
	            	networkName = "NM_MOBILE";
	            	
	             }else{
 
	            	 // Moving from Wi-Fi to mobile starts a session; repeated mobile broadcasts do
	            	 // not.
	            	 if( !networkName.equalsIgnoreCase("NM_MOBILE") )
	            	 {
	            		networkName = "NM_MOBILE";
	            		
	            		SessionInfo.getInstance().startSession();
	            	}
				 }
			 }
			
		}
		
		// Runs for every broadcast. Offline stops probing and sends traffic direct; online resumes
		// probing, and the proxy route only while the proxy runs. start does nothing until the
		// core is initialized.
		if (!NetworkUtils.isOnline(context)) {
			//disconnected
			RequestStatsDispatcher.getInstance().stop();
			IxmelorProxySelector.setEnabled(false);
		} else {
			//All ok, keep going
			RequestStatsDispatcher.getInstance().start();
			IxmelorProxySelector.setEnabled(CProxyJNI.isInitialized());
		}
		
	}


}
