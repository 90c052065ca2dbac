/*
 * Builds an HTTP proxy on the loopback address for the native proxy port. It installs an
 * IxmelorProxySelector as the JVM-wide default, wrapping the previous default along with the list
 * mode and hosts. configure returns false only when the port is 0.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Installs a {@link IxmelorProxySelector} that routes HTTP requests through the local proxy.
 */
public class ProxySelectorTask implements Callable {

  public static final String TAG = ProxySelectorTask.class.getSimpleName();

  private Proxy proxy;
  private int listMode;
  private List hosts;
  
  public ProxySelectorTask(int port, int listMode, List hosts) {
    proxy = createProxy(port);
    this.listMode = listMode;
    this.hosts = hosts;
  }

  public static Proxy createProxy(int port) {
    // Port 0 yields no proxy, which makes configure report failure.
    if (port == 0) {
      return null;
    } else {
    	
      // createUnresolved skips a DNS lookup for the loopback address.
      return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", port));
    }
  }

  public final Boolean configure() {

    if (proxy == null) {
      return false;
    }

    // This check stops repeated calls from wrapping the selector around itself. If one is already
    // installed, the method only returns true and the new proxy is not applied.
    if (!(ProxySelector.getDefault() instanceof IxmelorProxySelector)) {

      IxmelorProxySelector pSelector =
              new IxmelorProxySelector(ProxySelector.getDefault(),listMode,hosts);

      IxmelorProxySelector.setProxies(proxy);
      ProxySelector.setDefault(pSelector);
    }

    return true;
  }

  @Override
  public Object call() {

    return configure();
  }
}
