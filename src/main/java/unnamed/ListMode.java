/*
 * Integer modes compared in IxmelorProxySelector.passes; any other value lets every host through.
 */
package unnamed;

/** How the proxy's host list is read: no list, only the listed hosts, or all but the listed hosts. */
public final class ListMode {

  public static final int NONE = 0;
  public static final int WHITELIST = 1;
  public static final int BLACKLIST = 2;
}
