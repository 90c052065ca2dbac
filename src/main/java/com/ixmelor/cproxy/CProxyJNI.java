/*
 * Bridges Java to a native proxy library. The library is extracted from the app assets into
 * private storage if it is absent, then loaded, and native calls pass it the client key, the
 * server list and option flags. Static fields hold the state the rest of the SDK reads: whether
 * the proxy is initialized, the option flags and whether servers were set. Call order matters.
 * initialize loads the library so that later native calls resolve, setServers must supply a
 * non-empty list before InitTask calls start, and restart tears down and rebuilds the native side
 * while the proxy selector is disabled.
 */
package com.ixmelor.cproxy;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.MetricsReporter;
import unnamed.IxmelorProxySelector;
import unnamed.ProxyConfig;
import unnamed.ProxySelectorTask;

public class CProxyJNI {

	public static final String TAG = CProxyJNI.class.getSimpleName();
	
	
	/**
	 * Set from the native init result by both start and restart; InitTask and ConnectivityReceiver
	 * read it to decide whether to route traffic through the proxy.
	 */
	private static boolean initialized = false;
	
	private static boolean passthrough;
	private static boolean keepAlive;
	private static boolean dnsCache;
	private static boolean metricCallback;

	private static MetricsReporter metricsReporter;
	
	
	/**
	 * Becomes true only when setServers receives at least one server; while it is false, InitTask
	 * skips starting the native proxy.
	 */
	private static boolean serversSet = false;

	private static String[] serverList;
	
	public static void initialize(Context context, String clientKey) {
		loadLibrary(context);
		setClientKey(clientKey);
	}
	

	/**
	 * An empty array stores the reference but sends nothing to native code and leaves serversSet
	 * unchanged. The server time is sent before the list.
	 */
	public static void setServers(String[] servers,long serverTime) {
		serverList = servers;
		if(serverList.length>0){
			setServerTime(serverTime);
			setServerList(serverList);
			serversSet = true;
		}
	}


	public static void start(int metricFrequency, int metricBatchSize, ProxyConfig pConfig) {
		

		// Native init codes 0 and 1 both count as success; any other value leaves the proxy
		// uninitialized and skips the metrics reporter and option setup.
		int result = init();
		initialized = (result==0||result==1);
		
		if(!initialized) {
			return;
		}
		
		metricsReporter = new MetricsReporter(metricFrequency,metricBatchSize);
		
		passthrough = pConfig.passthrough;
		keepAlive = pConfig.keepAlive;
		dnsCache = pConfig.dnsCache;
		metricCallback = pConfig.metricCallback;
		
		// Options go to native code as numbered keys 1 to 4, with 1 for true and 0 for false; for
		// example, passthrough set to true sends setValue(1, 1).
		setValue(1, passthrough?1:0);
		setValue(2, keepAlive?1:0);
		setValue(3, dnsCache?1:0);
		setValue(4, metricCallback?1:0);
		
	}

	public static boolean restart() {

		// The selector is disabled first so requests go direct while the native proxy is down. It
		// is re-enabled only if init succeeds, with a proxy built for the port the native side
		// then reports.
		IxmelorProxySelector.setEnabled(false);

		shutdown();

		int result = init();
		initialized = (result==0||result==1);
		
		if(initialized){
			IxmelorProxySelector.setProxies(ProxySelectorTask.createProxy(getPort()));
			IxmelorProxySelector.setEnabled(true);
		}
		return initialized;
	}
	
	/**
	 * Only updates the Java copies of the flags; nothing is sent to native code here.
	 */
	public static void applyConfig(ProxyConfig config) {
		
		passthrough = config.passthrough;
		keepAlive = config.keepAlive;
		dnsCache = config.dnsCache;
		metricCallback = config.metricCallback;
		
	}

	
	public static boolean isInitialized(){
		return initialized;
	}
	
	public static boolean isPassthrough(){
		return passthrough;
	}
	
	public static boolean hasServers(){
		return serversSet;
	}


	private native static int init();
	private native static int shutdown();
	private native static int getPort();
	private native static boolean setServerList(String[] serverList);
	private native static void setClientKey(String clientKey);
	private native static void setServerTime(long serverTime);
	private native static void setValue(int key, int value);
	

	public static int getProxyPort(){
		return getPort();
	}
	
	
	/**
	 * metricsReporter is set only by a successful start. The first report runs the flush task once on
	 * the caller's thread, then marks the reporter started.
	 */
	public static void reportMetrics(int id, String host, int port, String url, int method, int contentSize, long[] tmValues, long[] trValues) {

		if(!metricsReporter.started) {
			metricsReporter.flushTask.run();
			metricsReporter.started=true;
		}
		
		metricsReporter.recordRequest(host,url,method,contentSize,tmValues,trValues);
	}

	private static boolean loadLibrary(Context context) {
		// The library lives under the app's files directory, so an extracted copy is reused on
		// later launches.
		File dir = new File(context.getFilesDir(), "/com.ixmelor/lib/");
		File cProxyLibrary = new File(dir, "libcproxy.so");

		if (!cProxyLibrary.exists()) {
			if (!extractLibrary(context, cProxyLibrary)) {
				// A partial file left by a failed copy is removed, so the next launch retries
				// extraction instead of loading it.
				cProxyLibrary.delete();
				return false;
			}
		}

		try{       
			System.load(cProxyLibrary.getAbsolutePath());
		}
		catch(Throwable th){
			// A file that fails to load is deleted, so the next call extracts a fresh copy.
			cProxyLibrary.delete();
			return false;
		}

		return true;
	}



	private static boolean extractLibrary(Context context, File cProxyLibrary) {
		// Parent directories are created first because FileOutputStream fails when the directory
		// is missing.
		cProxyLibrary.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(cProxyLibrary);
				InputStream in = openLibraryAsset(context)) {

			byte[] buffer = new byte[8192];
			int read;

			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			while((read = in.read(buffer)) >= 0) {
				out.write(buffer, 0, read);
			}

			return true;
		} catch(Exception x) {
			return false;
		}
	}

	private static InputStream openLibraryAsset(Context context) {
		// picks the asset directory matching the device architecture
		String assetDirectory = "armeabi";

		// Any arch string containing i686 or x86 selects x86, and one containing mips selects
		// mips; anything else, such as aarch64, falls back to armeabi.
		if(System.getProperty("os.arch").contains("i686") || System.getProperty("os.arch").contains("x86")) {        	
			assetDirectory = "x86";
		}else if(System.getProperty("os.arch").contains("mips")){
			assetDirectory = "mips";        	
		}

		try {
			return context.getAssets().open(assetDirectory + "/libcproxy.so");
		} catch(IOException x) {
			return null;
		}
	}

}
