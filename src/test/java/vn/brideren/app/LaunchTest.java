/*
 * Checks what a plain launch gives: the bundled index.html loaded with JsBridge as window.Native
 * and FLAG_SECURE on, back presses asked of the page first, and a resume reported to the page.
 */
package vn.brideren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import app.bridge.JsBridge;

import org.junit.Test;

public class LaunchTest extends AppTest {

  @Test public void launchLoadsTheBundledPageWithTheBridge() throws Exception {
    start();
    assertEquals("vn.brideren.app", activity.getPackageName());
    // Throws if index.html is not among the assets, before any URL check runs.
    activity.getAssets().open("index.html").close();
    System.out.println("WebView loaded " + shadowOf(web).getLastLoadedUrl()
        + ", window.Native is " + shadowOf(web).getJavascriptInterface("Native").getClass().getName());
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    assertTrue(shadowOf(web).getJavascriptInterface("Native") instanceof JsBridge);
    // With no secure setting stored, the window starts with screenshots blocked.
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
  }

  @Test public void backGoesToThePageFirst() {
    start();
    activity.onBackPressed();
    assertEquals("window.__onBack ? window.__onBack() : false", shadowOf(web).getLastEvaluatedJavascript());
    // A "true" answer means the page handled back, so the activity stays open; "null" below, for a
    // page without __onBack, lets it finish.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(activity.isFinishing());
  }

  @Test public void resumeTellsThePage() {
    start();
    controller.pause().resume();
    // Index 0 holds because start() cleared the log and the pause sends nothing to the page.
    assertEquals("window.__onResume && window.__onResume()", scripts().get(0));
  }
}
