/*
 * Shared base for the Robolectric tests of MainActivity. start() builds and resumes the real
 * activity, takes its WebView from the content view and the JsBridge it registered as
 * window.Native, then empties the script log so each test sees only the scripts sent after that.
 * Scripts is a shadow that @Config installs for every subclass; it records each evaluateJavascript
 * call in one static list, and scripts() runs the main looper before reading it. giveSims and
 * grant set up subscriptions and runtime permissions, which the bridge checks when it is called,
 * so they may come after start().
 */
package vn.brideren.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.bridge.JsBridge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowWebView;

/** Starts the real activity and keeps every script it sends to the page after its start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Scripts.class)
public abstract class AppTest {

  /** ShadowWebView keeps only the last script; this keeps them all, pool threads' included. */
  @Implements(WebView.class)
  public static class Scripts extends ShadowWebView {
    /**
     * Static, so it lives across tests in one JVM; only start() clears it. Scripts from an earlier
     * test stay until a test calls start(). The list is a CopyOnWriteArrayList, so other threads
     * can add while the test thread iterates.
     */
    static final List<String> sent = new CopyOnWriteArrayList<>();

    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      sent.add(script);
      // Calling the shadow's own method as well keeps getLastEvaluatedJavascript and its callback
      // working, which LaunchTest reads.
      super.evaluateJavascript(script, callback);
    }
  }

  /** Serves rows by the URI's last segment. */
  public static class Provider extends ContentProvider {
    static final Map<String, Object[][]> rows = new HashMap<>();

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      // Where the caller names no columns, the cursor gets _display_name and _size, the two values
      // each UploadTest row fills.
      MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[]{"_display_name", "_size"});
      // Selection, args and sort are ignored, so rows come back in the order they were put, which
      // lets PermsTest check the bridge's own sorting. A segment that was never put gives null
      // here and the loop throws.
      for (Object[] row : rows.get(uri.getLastPathSegment())) c.addRow(row);
      return c;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;
  JsBridge bridge;

  MainActivity start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // The WebView has to be the first child of android.R.id.content; the cast fails if something
    // else is there.
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // The same object the page calls as window.Native, so tests call its methods as the page
    // would, but on the test thread.
    bridge = (JsBridge) shadowOf(web).getJavascriptInterface("Native");
    // Drops the scripts sent while the activity was set up, so index 0 in a test is the first
    // script the test itself caused.
    scripts().clear();
    return activity;
  }

  /** Two SIMs in reverse slot order: subscription 8 in slot 1, 5 in slot 0. */
  void giveSims() {
    // Slot 1 is listed first, so the bridge's order must come from sorting. SIM number 2 is entry
    // 1, slot 1, subscription 8.
    shadowOf(activity.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
        SubscriptionInfoBuilder.newBuilder().setId(8).setSimSlotIndex(1).setDisplayName("Viettel").buildSubscriptionInfo(),
        SubscriptionInfoBuilder.newBuilder().setId(5).setSimSlotIndex(0).setDisplayName("Vina").buildSubscriptionInfo());
  }

  void grant(String... perms) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
  }

  /** The scripts sent so far, once what js() posted has run. */
  List<String> scripts() {
    // What js() posts runs only when the main looper is idled, so the list is read after that.
    shadowOf(Looper.getMainLooper()).idle();
    return Scripts.sent;
  }
}
