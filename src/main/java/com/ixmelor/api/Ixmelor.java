package com.ixmelor.api;

import android.content.Context;

import unnamed.IxmelorCore;

/**
 * Entry point of the SDK. <br><br>
 *
 * {@code Ixmelor} configures your application's network proxy so that connections are routed
 * through the local tunneling proxy.
 */
public class Ixmelor {

  public static final String TAG = Ixmelor.class.getSimpleName();

  public static final String VERSION = "2.0.2";

  /**
   * Initializes the SDK without a completion callback.
   *
   * @param context - An {@link android.app.Application} context object; other contexts are
   * ignored.
   *
   * @param clientKey - Client key, 16 characters long.
   *
   * @throws IllegalArgumentException - If the client key is null or not 16 characters long, or
   * the context object is null.
   */
  public static void initialize(Context context, String clientKey) {
    initialize(context, clientKey, null);
  }

  /**
   * Initializes the SDK and configures the network proxy if applicable. Errors during
   * initialization are not propagated to the caller.
   *
   * @param context - An {@link android.app.Application} context object; other contexts are
   * ignored.
   *
   * @param clientKey - Client key, 16 characters long.
   *
   * @param onComplete - Optional {@link Runnable} invoked once the initialization attempt has
   * finished, whatever its outcome. After it has run, {@link Ixmelor#isAuthenticated()},
   * {@link Ixmelor#isInitialized()} and {@link Ixmelor#isAccelerated()} report the state of the SDK.
   *
   * @throws IllegalArgumentException - If the client key is null or not 16 characters long, or
   * the context object is null.
   */
  public static void initialize(
      Context context, String clientKey, Runnable onComplete) {

    // The key is checked before the context, so a call with both invalid reports the key error.
    // These two exceptions are the only ones that reach the caller.
    if (clientKey == null || clientKey.length() != 16) {
      throw new IllegalArgumentException("Invalid Ixmelor client Key");
    }

    if (context == null) {
      throw new IllegalArgumentException("Invalid context object for Ixmelor");
    }

    // Every throwable from startup, errors included, is swallowed here. The caller learns the
    // outcome only through the state getters or the callback.
    try {
      IxmelorCore.getInstance().start(context, clientKey, onComplete);
    } catch (Throwable t) {
      // initialization errors are not propagated to the caller
    }
  }

  /**
   * @return true if the SDK was able to authenticate with the server.
   */
  public static boolean isAuthenticated() {
    // These flags are written by the background init thread, so they can still change until the
    // callback has run.
    return IxmelorCore.getInstance().authenticated;
  }

  /**
   * @return true if the SDK initialized successfully. Otherwise returns false.
   */
  public static boolean isInitialized() {
    return IxmelorCore.getInstance().initialized;
  }

  /**
   * Returns true if the SDK accelerates connections successfully. Otherwise return false.
   *
   * @return true if the SDK accelerates connections correctly.
   */
  public static boolean isAccelerated() {
    return IxmelorCore.getInstance().accelerated;
  }
}
