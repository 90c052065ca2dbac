/*
 * Parses the server's JSON configuration into proxy settings. A missing or mistyped field throws
 * inside the constructor and leaves parsed false; fields read before that point keep their parsed
 * values and the rest keep their defaults. A non-empty Whitelist takes precedence over the
 * Blacklist, and hosts receives the entries of whichever list is chosen.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProxyConfig {
  
	public static final String TAG = ProxyConfig.class.getSimpleName();
	
	
  public boolean parsed = false;

  public boolean proxyEnabled = false;
  public boolean passthrough = false;
  public boolean keepAlive = true;
  public boolean dnsCache = true;
  public boolean metricCallback = true;

  int metricFrequency = 10000;
  int metricBatchSize = 100;
  int healthCheckFrequency = 3000;
  
  int listMode=ListMode.NONE;
  List hosts = new ArrayList();
  
  public ProxyConfig(JSONObject jsonConfig) {
    try {
      proxyEnabled = jsonConfig.getBoolean("IsProxyEnabled");
      passthrough = jsonConfig.getBoolean("IsPassthrough");
      keepAlive = jsonConfig.getBoolean("IsKeepAlive");
      dnsCache = jsonConfig.getBoolean("IsDNSCache");
      metricCallback = jsonConfig.getBoolean("IsMetricCallback");
      
      metricFrequency = jsonConfig.getInt("MetricFrequency");
      // The server sends seconds and the code keeps milliseconds; for example, 10 becomes 10000.
      metricFrequency*=1000;
      metricBatchSize = jsonConfig.getInt("MetricBatchSize");
      
      healthCheckFrequency = jsonConfig.getInt("HealthCheckFrequency");
      healthCheckFrequency*=1000;
    
      JSONArray hostArray = null;
      
      // org.json getJSONArray throws JSONException for a missing key. An absent Whitelist, or an
      // absent Blacklist when the Whitelist is empty, therefore ends parsing with parsed false.
      if(jsonConfig.getJSONArray("Whitelist")!=null&&jsonConfig.getJSONArray("Whitelist").length()>0)
      {
    	  hostArray = jsonConfig.getJSONArray("Whitelist");
    	  listMode = ListMode.WHITELIST;
      }
      else if(jsonConfig.getJSONArray("Blacklist")!=null&&jsonConfig.getJSONArray("Blacklist").length()>0){
    	  hostArray = jsonConfig.getJSONArray("Blacklist");
    	  listMode = ListMode.BLACKLIST;
      }
      else {
    	  listMode = ListMode.NONE;
      }
      
      if(hostArray!=null){
    	  for(int i=0; i<hostArray.length();i++){
    		  hosts.add(hostArray.getString(i));
    	  }
      }
   
      parsed = true;
    } catch (JSONException x) {
      parsed = false;
    }
  }

}
