/*
 * Opens the chooser for the page's <input type=file>; MainActivity.onActivityResult answers the
 * WebView's callback.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import vn.brideren.app.MainActivity;

public class FileChooserClient extends WebChromeClient {

  private final MainActivity a;

  public FileChooserClient(MainActivity a) { this.a = a; }

  @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
    a.fileCallback = callback;
    a.startActivityForResult(params.createIntent(), MainActivity.REQ_FILE);
    return true;
  }
}
