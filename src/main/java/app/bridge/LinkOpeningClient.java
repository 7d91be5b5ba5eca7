/*
 * Keeps the WebView on the bundled assets: other links go to MainActivity.openExternal, and only
 * assets and what imageHost accepts may load.
 */
package app.bridge;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

import vn.brideren.app.MainActivity;

public class LinkOpeningClient extends WebViewClient {

  private static final String ASSETS = "file:///android_asset/";

  private final MainActivity a;

  public LinkOpeningClient(MainActivity a) { this.a = a; }

  /** true: the WebView stays where it is. */
  @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    String url = request.getUrl().toString();
    if (url.startsWith(ASSETS)) return false;
    a.openExternal(url);
    return true;
  }

  /** null lets the load go on; any other request gets an empty response. */
  @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    String url = request.getUrl().toString();
    if (url.startsWith(ASSETS) || MainActivity.imageHost(url)) return null;
    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
  }
}
