package unnamed;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Sends the app's http requests through the local proxy while it is enabled and the host list lets
 * the host pass; everything else goes to the selector that was the default before.
 */
public class IxmelorProxySelector extends ProxySelector {

  /**
   * Null until setProxies is called; while it is null, every request goes to the previous
   * selector.
   */
  private static volatile Proxy proxy;

  private static volatile boolean enabled = true;

  private final ProxySelector previous;
  private final int listMode;
  private final List hosts;

  public IxmelorProxySelector(ProxySelector previous, int listMode, List hosts) {
    this.previous = previous;
    this.listMode = listMode;
    this.hosts = hosts;
  }

  public static void setProxies(Proxy localProxy) {
    proxy = localProxy;
  }

  public static void setEnabled(boolean isEnabled) {
    enabled = isEnabled;
  }

  @Override
  public List<Proxy> select(URI uri) {
    // Read once into a local, so the null check and the returned list use the same proxy even if
    // setProxies runs concurrently.
    Proxy localProxy = proxy;

    if (enabled && localProxy != null && "http".equalsIgnoreCase(uri.getScheme())) {
      // The health probe (ProbeTask) always goes to the proxy, whatever the list says.
      boolean probe = "127.0.0.1".equals(uri.getHost()) && uri.getPort() == 2;

      if (probe || passes(uri.getHost())) {
        return Collections.singletonList(localProxy);
      }
    }
    return previous.select(uri);
  }

  private boolean passes(String host) {
    // NONE and any unknown mode let every host pass.
    switch (listMode) {
      case ListMode.WHITELIST:
        return hosts.contains(host);
      case ListMode.BLACKLIST:
        return !hosts.contains(host);
      default:
        return true;
    }
  }

  @Override
  public void connectFailed(URI uri, SocketAddress address, IOException x) {
    // Failures are only forwarded, so the previous selector sees them even for proxied URIs.
    previous.connectFailed(uri, address, x);
  }
}
