/*
 * Covers the bridge calls that depend on runtime permissions. requestPerms maps short names to
 * full ones and answers __permsDone once. contacts merges phone and email rows per contact, and
 * sims lists subscriptions by slot. contacts and sims each return "[]" until their permission is
 * granted.
 */
package vn.brideren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class PermsTest extends AppTest {

  @Test public void permissionAnswerReachesThePageOnce() throws Exception {
    start();
    // NOPE has no full name, so only two permissions are asked for.
    bridge.requestPerms("7", "[\"SEND_SMS\",\"READ_CONTACTS\",\"NOPE\"]");
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    String[] perms = {"android.permission.SEND_SMS", "android.permission.READ_CONTACTS"};
    assertArrayEquals(perms, asked.requestedPermissions);
    int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
    // A result for another request code is ignored.
    activity.onRequestPermissionsResult(MainActivity.REQ_PERMS + 1, perms, results);
    assertEquals(0, scripts().size());
    activity.onRequestPermissionsResult(asked.requestCode, perms, results);
    // The answer maps each short name to whether it was granted, as a JSON string passed inside
    // the script.
    assertEquals("window.__permsDone(\"7\",\"{\\\"SEND_SMS\\\":true,\\\"READ_CONTACTS\\\":false}\")", scripts().get(0));
    // Nothing waits any more.
    activity.onRequestPermissionsResult(asked.requestCode, perms, results);
    assertEquals(1, scripts().size());
  }

  @Test public void contactsAreGroupedInNameOrder() throws Exception {
    // Each row gives id, name and value. An's null phone leaves An with no phones, and Minh's two
    // phones merge under id 1.
    Provider.rows.put("phones", new Object[][]{
        {"1", "Minh", "0901"}, {"1", "Minh", "0902"}, {"2", "An", null}});
    // Phones list Minh first, so insertion order would put Minh first; An leads the expected
    // result only because the bridge sorts by name.
    Provider.rows.put("emails", new Object[][]{{"2", "An", "an@x.vn"}, {"1", "Minh", "minh@x.vn"}});
    // Both Phone and Email queries go to this authority, and the provider answers them by their
    // last segment, phones or emails.
    Robolectric.setupContentProvider(Provider.class, "com.android.contacts");
    start();
    assertEquals("[]", bridge.contacts());
    grant("android.permission.READ_CONTACTS");
    assertEquals("[{\"name\":\"An\",\"phones\":[],\"emails\":[\"an@x.vn\"]},"
        + "{\"name\":\"Minh\",\"phones\":[\"0901\",\"0902\"],\"emails\":[\"minh@x.vn\"]}]", bridge.contacts());
  }

  @Test public void simsAreListedBySlot() throws Exception {
    start();
    giveSims();
    // Without READ_PHONE_STATE the list is empty even with SIMs present.
    assertEquals("[]", bridge.sims());
    grant("android.permission.READ_PHONE_STATE");
    assertEquals("[{\"slot\":0,\"name\":\"Vina\"},{\"slot\":1,\"name\":\"Viettel\"}]", bridge.sims());
  }
}
