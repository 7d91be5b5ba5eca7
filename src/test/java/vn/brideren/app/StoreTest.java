/*
 * Checks two things kept in the "fsend" preferences across a restart: values from storeSet come
 * back from storeGet, and setSecure(false) drops FLAG_SECURE at the next start.
 */
package vn.brideren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.WindowManager;

import java.security.Security;

import keystore.AndroidKeyStore;

import org.junit.Test;

public class StoreTest extends AppTest {

  @Test public void storedValuesComeBackAndRestEncrypted() throws Exception {
    // Gives storeKey an AndroidKeyStore provider under Robolectric; it keeps its keys in a static
    // map, so the second start in the same JVM finds them.
    Security.addProvider(new AndroidKeyStore());
    start();
    bridge.storeSet("pin", "482913");
    bridge.storeSet("note", "Chuyển khoản cho mẹ");
    String kept = activity.getSharedPreferences("fsend", 0).getAll().toString();
    // The raw preference map must hold neither plaintext.
    assertFalse(kept, kept.contains("482913") || kept.contains("Chuyển khoản"));
    // A new start finds the same key.
    controller.pause().stop().destroy();
    start();
    assertEquals("482913", bridge.storeGet("pin"));
    assertEquals("Chuyển khoản cho mẹ", bridge.storeGet("note"));
    // A name never stored gives null, not an exception.
    assertNull(bridge.storeGet("never"));
  }

  @Test public void screenshotsAreAllowedFromTheNextStartAfterSetSecureFalse() {
    start();
    bridge.setSecure(false);
    controller.pause().stop().destroy();
    start();
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
  }
}
