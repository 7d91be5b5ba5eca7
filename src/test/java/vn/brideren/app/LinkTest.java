/*
 * Checks the client the activity installed. Navigation to anything outside the bundled assets
 * stays out of the WebView and goes to openExternal, which starts a view intent only for some
 * schemes. Only assets and the image host may load as subresources; every other request gets an
 * empty body.
 */
package vn.brideren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class LinkTest extends AppTest {

  /** A request as the WebView hands it to its client; only its URL is read. */
  static WebResourceRequest request(String url) {
    // The proxy answers every interface method with the parsed Uri, so only getUrl may be called
    // on it; a method with another return type would fail with a ClassCastException.
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
  }

  void assertOpened(String url) {
    // Each call takes the next started activity off the shadow's queue, so successive calls check
    // the launches in order.
    Intent i = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals(url, i.getDataString());
  }

  @Test public void linksOpenInAnotherAppOnlyForAllowedSchemes() {
    start();
    WebViewClient client = shadowOf(web).getWebViewClient();
    assertTrue(client.shouldOverrideUrlLoading(web, request("tel:0901234567")));
    assertOpened("tel:0901234567");
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://app-service.example/a")));
    assertOpened("https://app-service.example/a");
    bridge.openExternal("mailto:a@b.vn");
    assertOpened("mailto:a@b.vn");
    // A javascript: URL and a URL without a scheme are still kept from the WebView (true), but
    // they start nothing, as the null check below confirms.
    assertTrue(client.shouldOverrideUrlLoading(web, request("javascript:alert(1)")));
    assertTrue(client.shouldOverrideUrlLoading(web, request("app-service.example/a")));
    assertFalse(client.shouldOverrideUrlLoading(web, request("file:///android_asset/index.html")));
    // None of the last three attempts started an activity.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void onlyAssetsAndImageHostsLoad() throws Exception {
    start();
    WebViewClient client = shadowOf(web).getWebViewClient();
    assertNull(client.shouldInterceptRequest(web, request("file:///android_asset/index.html")));
    assertNull(client.shouldInterceptRequest(web, request("https://qr.sepay.vn/img?acc=1")));
    // Refused: plain http, a subdomain of the image host, another host, and a host on a
    // non-default port.
    for (String url : new String[]{"http://qr.sepay.vn/img", "https://x.qr.sepay.vn/img",
        "https://tracker.example/p.js", "https://app-service.example:8443/a"}) {
      // A refused request gets an empty body, so the first read gives -1; a null response here
      // would throw instead.
      assertEquals(url, -1, client.shouldInterceptRequest(web, request(url)).getData().read());
    }
  }
}
