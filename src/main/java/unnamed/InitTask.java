/*
 * Runs the initialization sequence on a background thread. It restores and clears the stored
 * session, waits for the session request to return a ProxyConfig, starts the native proxy and
 * installs the proxy selector. It then starts probing and connectivity tracking. Any step that
 * fails returns early and leaves the owner's flags only partly set: authenticated is set once a
 * config with the proxy enabled arrives, while initialized and accelerated are set only at the
 * end. The optional timing object records each start as a negative timestamp that is later turned
 * into a duration.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.ixmelor.cproxy.CProxyJNI;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

final class InitTask implements Runnable {

	final IxmelorCore owner;

	InitializationStatsTask timing = null;

	InitTask(IxmelorCore owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {

			SharedPreferences preferences = this.owner.context.getSharedPreferences("NMSessionFile", Context.MODE_PRIVATE);

			SessionInfo sessionInfo = SessionInfo.getInstance();
		
			// Stored session values are loaded into SessionInfo before they are removed from
			// preferences, so the session request can still use them.
			sessionInfo.sessionId =  preferences.getString("NMSessionID", null);
			sessionInfo.endTime =  preferences.getString("NMSessionEndtime", null);

			//clear session data from preferences
			
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove("NMSessionID");
			editor.remove("NMSessionEndtime");
			editor.putBoolean("WAS_IN_BACKGROUND", false).apply();
			editor.apply();

			Future future =  SessionInfo.getInstance().submitSessionInit(true,timing);

			ProxyConfig proxyConfig = null;

			try {
				// Blocks this thread until the session request finishes; a failed or interrupted
				// request ends initialization without authentication.
				proxyConfig = (ProxyConfig) future.get();

			} catch (ExecutionException e) {

				return;

			} catch (InterruptedException e) {

				return;
			}

			if (proxyConfig == null || !proxyConfig.proxyEnabled) {
				return;
			}

			owner.authenticated = true;

			if (!CProxyJNI.hasServers()) {
				owner.runCallback();
				return;
			}

			if (timing != null) {
				timing.passthru = proxyConfig.passthrough;
				// Stores the negated start time, so adding the current time afterwards gives the
				// elapsed milliseconds; for example, -1000 plus 1250 gives 250. A non-negative
				// value at that point is treated as invalid and set to -1.
				timing.cpTime = -1*System.currentTimeMillis();
			}

			CProxyJNI.start(
					proxyConfig.metricFrequency, proxyConfig.metricBatchSize, proxyConfig);
			
			if (timing != null) {
				if (timing.cpTime >= 0L) {
					timing.cpTime = -1L;
				} else {
					timing.cpTime = System.currentTimeMillis() + timing.cpTime;
				}
			}

			if (!CProxyJNI.isInitialized()) {
				owner.runCallback();
				return;
			}

			boolean isConfig = false;

			try {

				// An exception here counts as a failed configuration, so the receivers are not
				// registered.
				isConfig = new ProxySelectorTask(
						CProxyJNI.getProxyPort(),
						proxyConfig.listMode,
						proxyConfig.hosts).configure();


			} catch(Exception x) {
				// treated as not configured below
			}

			if (!isConfig) {
				owner.runCallback();
				return;
			}

			// Creates the dispatcher with the configured health check interval. This happens
			// before the receiver is registered because the receiver calls getInstance on every
			// broadcast.
			RequestStatsDispatcher.init(proxyConfig.healthCheckFrequency);
			
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			
			owner.context.registerReceiver(new ConnectivityReceiver(),filter);
			
			((Application)owner.context).registerActivityLifecycleCallbacks(new BackgroundTracker());

			// Passthrough mode still counts as initialized, but not as accelerated.
			owner.accelerated = !proxyConfig.passthrough;
			owner.initialized = true;

			// Probing starts once initialized; a start from the receiver before this does nothing.
			RequestStatsDispatcher.getInstance().start();

			owner.runCallback();

			if (timing != null) {
				if (timing.totalTime >= 0L) {
					timing.totalTime = -1L;
				} else {
					timing.totalTime = System.currentTimeMillis() + timing.totalTime;
				}
				timing.run();
			}



		} catch (Throwable t) {
			// initialization errors are not propagated
		} finally {
			// the callback runs on every path; a second call does nothing
			owner.runCallback();
		}
	}
}
