/*
 * Robolectric tests of the public Ixmelor entry points. They cover a successful initialization
 * that fires its callback once and posts the app and device details, argument checks that throw
 * IllegalArgumentException, and how the service's account settings set the authenticated,
 * initialized and accelerated flags. Each test starts its own service through TestService, with
 * the accounts it needs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixmelor.api.Ixmelor;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SessionServer;

@RunWith(RobolectricTestRunner.class)
public class IxmelorTest {

  @Test
  public void knownKeyInitializesOnceAndOpensSession() throws Exception {
    SessionServer server =
        TestService.start(new JSONObject().put(TestService.KEY, TestService.account()));
    AtomicInteger calls = new AtomicInteger();
    Application app = RuntimeEnvironment.getApplication();

    Ixmelor.initialize(app, TestService.KEY, calls::incrementAndGet);
    TestService.await("callback", () -> calls.get() > 0);
    // The extra 300 ms gives a second callback time to appear before the count is checked.
    Thread.sleep(300);

    assertEquals(1, calls.get());
    assertTrue(Ixmelor.isAuthenticated());
    assertTrue(Ixmelor.isInitialized());
    assertTrue(Ixmelor.isAccelerated());
    JSONObject session = server.sessions.get(0);
    // The session request must carry the app's package name, the device name and the SDK version.
    assertEquals(app.getPackageName(), session.getString("Package"));
    assertEquals(DeviceInfo.getDeviceName(), session.getString("Device"));
    assertEquals(Ixmelor.VERSION, session.getString("SdkVersion"));
  }

  @Test
  public void invalidArgumentsThrow() {
    Application app = RuntimeEnvironment.getApplication();
    // This key is one character shorter than KEY, which has 16, and is rejected like a null key or
    // null context.
    assertThrows(IllegalArgumentException.class, () -> Ixmelor.initialize(app, "IxmelorTestKey1"));
    assertThrows(IllegalArgumentException.class, () -> Ixmelor.initialize(app, null));
    assertThrows(IllegalArgumentException.class, () -> Ixmelor.initialize(null, TestService.KEY));
    IllegalArgumentException both =
        assertThrows(IllegalArgumentException.class, () -> Ixmelor.initialize(null, "short"));
    // When both arguments are bad, the message names the key.
    assertEquals("Invalid Ixmelor client Key", both.getMessage());
  }

  @Test
  public void serviceAnswerSetsFlags() throws Exception {
    // The keys here, like UnknownClientKey below, have KEY's length of 16 characters.
    TestService.start(new JSONObject()
        .put("PassthroughKey01", TestService.account("IsPassthrough", true))
        .put("DisabledKey00001", TestService.account("IsProxyEnabled", false)));

    // A key with no account gets a non-200 session reply, so all three flags stay false.
    TestService.initialize("UnknownClientKey");
    assertFalse(Ixmelor.isAuthenticated());
    assertFalse(Ixmelor.isInitialized());
    assertFalse(Ixmelor.isAccelerated());

    // A passthrough account initializes but does not accelerate.
    TestService.initialize("PassthroughKey01");
    assertTrue(Ixmelor.isInitialized());
    assertFalse(Ixmelor.isAccelerated());

    // An account with the proxy disabled ends neither authenticated nor initialized, even after
    // the previous key succeeded, because each start clears the flags.
    TestService.initialize("DisabledKey00001");
    assertFalse(Ixmelor.isAuthenticated());
    assertFalse(Ixmelor.isInitialized());
  }
}
