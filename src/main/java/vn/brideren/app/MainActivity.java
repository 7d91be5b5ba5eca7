/*
 * Hosts the bundled web app in a WebView and answers it from native code: page requests come in
 * through the JsBridge, and results go back through js(), which builds a call to a global window
 * function and posts it to the UI thread. A file upload waits in pendingUpload until the picker
 * returns to onActivityResult. streamUpload then PUTs the file on the pool and reports through
 * __uploadPicked, __uploadProgress and __uploadDone. A permission request waits in permCallbackId
 * until onRequestPermissionsResult sends __permsDone. Back presses and resumes go to the page
 * first, and the SMS receiver and the pool live from onCreate to onDestroy.
 */
package vn.brideren.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.bridge.SmsSentReceiver;
import app.bridge.LinkOpeningClient;
import app.bridge.FileChooserClient;
import app.bridge.JsBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native shell: loads the bundled web app from file:// assets into a WebView and
 * exposes native features to it through the "Native" JS interface.
 */
public class MainActivity extends Activity {

  /**
   * Request codes that route results back to the matching pending state: REQ_PERMS to
   * permCallbackId, REQ_FILE to fileCallback (the page's file input) and REQ_UPLOAD to
   * pendingUpload.
   */
  public static final int REQ_PERMS = 10;
  public static final int REQ_FILE = 11;
  public static final int REQ_UPLOAD = 12;

  private WebView web;
  /**
   * Set while a WebView file chooser is open; onActivityResult always answers it once, with null
   * on cancel, and then clears it.
   */
  public ValueCallback<Uri[]> fileCallback;
  /** Streaming upload waiting for the picker: [jobId, target, token]. */
  public String[] pendingUpload;
  /** Callback id waiting for the permission result (REQ_PERMS). */
  public String permCallbackId;

  public static final String SMS_SENT = "vn.brideren.app.SMS_SENT";
  /**
   * Alias of the AES key in AndroidKeyStore, so every launch reuses the same key.
   */
  private static final String STORE_KEY = "fsend_store";

  /**
   * Four worker threads for uploads; onDestroy calls shutdownNow, which interrupts uploads still
   * running.
   */
  private final ExecutorService pool = Executors.newFixedThreadPool(4);
  public int smsSeq = 0;
  public final Map<String, int[]> smsPending = new HashMap<>();

  private final BroadcastReceiver smsReceiver = new SmsSentReceiver(this);

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    // From API 33, a receiver for non-system broadcasts must state its export mode;
    // RECEIVER_NOT_EXPORTED means other apps cannot deliver SMS_SENT to it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(smsReceiver, new IntentFilter(SMS_SENT), Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(smsReceiver, new IntentFilter(SMS_SENT));

    // Screenshots and screen recording are blocked unless the "secure" preference is turned off.
    boolean secure = getSharedPreferences("fsend", MODE_PRIVATE).getBoolean("secure", true);
    if (secure) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

    // A static, process-wide switch, set before the first WebView is created.
    WebView.setWebContentsDebuggingEnabled(false);
    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(true);          // load bundled file:// assets
    s.setAllowContentAccess(false);      // no content:// from pages
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setTextZoom(100);                  // cố định co chữ
    s.setGeolocationEnabled(false);      // no geolocation prompt
    s.setSaveFormData(false);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    // Both clients get the activity so they can call back into it.
    web.setWebViewClient(new LinkOpeningClient(this));
    web.setWebChromeClient(new FileChooserClient(this));
    // Exposes JsBridge's @JavascriptInterface methods to page script as window.Native.
    web.addJavascriptInterface(new JsBridge(this), "Native");

    setContentView(web);
    // Loaded only after setContentView, so the WebView is attached when the page starts.
    web.loadUrl("file:///android_asset/index.html");
  }

  /** Maps a short permission name from the page to the full Android permission, or null. */
  public static String fullPerm(String p) {
    // Only these four names are mapped and any other gives null. p must not be null, because a
    // switch on a null String throws NullPointerException.
    switch (p) {
      case "READ_PHONE_STATE": return "android.permission.READ_PHONE_STATE";
      case "READ_CONTACTS": return "android.permission.READ_CONTACTS";
      case "WRITE_EXTERNAL_STORAGE": return "android.permission.WRITE_EXTERNAL_STORAGE";
      case "SEND_SMS": return "android.permission.SEND_SMS";
      default: return null;
    }
  }

  public boolean granted(String perm) {
    return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
  }

  /** Opens only http(s), tel, mailto and zalo links in another app. */
  public void openExternal(String url) {
    if (url == null) return;
    try {
      // String.valueOf turns a missing scheme into "null", which fails the allow-list, so links
      // without a scheme are dropped instead of throwing.
      String scheme = String.valueOf(Uri.parse(url).getScheme()).toLowerCase();
      if (!scheme.equals("https") && !scheme.equals("http") && !scheme.equals("tel")
          && !scheme.equals("mailto") && !scheme.equals("zalo")) return;
      // If no app handles the link, the exception is caught below and the call does nothing.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (Exception ignored) {}
  }

  /** Our own server hosts: https only, default port, no user info. */
  public static boolean ourServer(String url) {
    try {
      Uri u = Uri.parse(url);
      // A missing host becomes the empty string, which matches none of the names.
      String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
      if (!"https".equals(u.getScheme())) return false;
      if (u.getPort() != -1) return false;
      if (u.getUserInfo() != null) return false;   // reject user-info tricks
      // The leading dot in the suffix accepts "a.app-service.example" but not
      // "xapp-service.example".
      return host.equals("app-node.example")
                || host.equals("app-service.example") || host.endsWith(".app-service.example");
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Accepts our servers, plus two fixed image hosts over https. Those two must match exactly, so
   * their subdomains are refused.
   */
  public static boolean imageHost(String u) {                // nạp ảnh ngoài phải https
    if (ourServer(u)) return true;
    try {
      Uri x = Uri.parse(u);
      String h = x.getHost() == null ? "" : x.getHost().toLowerCase();
      return "https".equals(x.getScheme()) && (h.equals("qr.sepay.vn") || h.equals("img.vietqr.io"));
    } catch (Exception e) {
      return false;
    }
  }

  /** Call into the page's global JS handlers. */
  public void js(String fn, Object... args) {
    // Example: js("f", "a\"b", 5, true) builds f("a\"b",5,true). Strings are escaped by
    // JSONObject.quote into a valid JS literal, and a null argument arrives as the string "null".
    StringBuilder c = new StringBuilder(fn).append('(');
    for (int i = 0; i < args.length; i++) {
      if (i > 0) c.append(',');
      Object a = args[i];
      if (a instanceof Boolean || a instanceof Number) c.append(a);
      else c.append(JSONObject.quote(String.valueOf(a)));
    }
    final String call = c.append(')').toString();
    // evaluateJavascript must run on the UI thread; posting lets pool threads call js() too.
    web.post(new Runnable() { public void run() { evaluate(call); } });
  }

  /** Adds one kind of contact data (column) to the contact's array under key, grouped by contact id. */
  public void readKind(Map<String, JSONObject> contacts, Uri uri, String column, String key) throws JSONException {
    String[] projection = {"contact_id", "display_name", column};
    // try-with-resources closes the cursor. A null cursor leaves the map unchanged.
    try (Cursor c = getContentResolver().query(uri, projection, null, null, "display_name ASC")) {
      if (c == null) return;
      while (c.moveToNext()) {
        String id = c.getString(0);
        String name = c.getString(1);
        String value = c.getString(2);
        // Rows without a value are skipped, so a contact with no phone or email is never added.
        if (value == null) continue;
        JSONObject contact = contacts.get(id);
        // The first sighting creates both arrays, so a later call for the other kind finds its
        // array. key must be "phones" or "emails", or getJSONArray throws JSONException.
        if (contact == null) {
          contact = new JSONObject();
          contact.put("name", name == null ? "" : name);
          contact.put("phones", new JSONArray());
          contact.put("emails", new JSONArray());
          contacts.put(id, contact);
        }
        contact.getJSONArray(key).put(value);
      }
    }
  }

  /** Active SIMs sorted by slot; empty without READ_PHONE_STATE. */
  public List<SubscriptionInfo> sims() {
    // Without the permission the list is empty, and smsManagerFor falls back to the default
    // manager.
    if (!granted("android.permission.READ_PHONE_STATE")) return new ArrayList<>();
    try {
      List<SubscriptionInfo> active = getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
      if (active == null) return new ArrayList<>();
      List<SubscriptionInfo> list = new ArrayList<>(active);
      // Ascending slot order, so index 0 is SIM number 1.
      list.sort((a, b) -> a.getSimSlotIndex() - b.getSimSlotIndex());
      return list;
    } catch (SecurityException e) {
      return new ArrayList<>();
    }
  }

  /**
   * Turns an SMS send result code into a user-facing message. Codes other than 0 and 2–5, 1
   * included, get the default text with the number.
   */
  public static String smsError(int code) {
    switch (code) {
      case 0: return "Lỗi gửi";
      case SmsManager.RESULT_ERROR_RADIO_OFF: return "Đang bật chế độ máy bay";
      case SmsManager.RESULT_ERROR_NULL_PDU: return "Lỗi định dạng tin";
      case SmsManager.RESULT_ERROR_NO_SERVICE: return "Không có sóng";
      case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED: return "Vượt giới hạn gửi của máy";
      default: return "Nhà mạng từ chối (mã " + code + ")";
    }
  }

  /** SmsManager for the 1-based SIM number, clamped to the available SIMs; default one if none. */
  public SmsManager smsManagerFor(int sim) {
    List<SubscriptionInfo> list = sims();
    // Clamps the SIM number: with two SIMs, sim=3 gives min(1,2)=1, the second SIM, and sim=0
    // gives max(0,-1)=0, the first. No SIMs gives -1, which means the default manager.
    int subId = list.isEmpty() ? -1
        : list.get(Math.max(0, Math.min(list.size() - 1, sim - 1))).getSubscriptionId();
    // From API 31 the manager comes from getSystemService; older releases use the static
    // factories.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      SmsManager sm = getSystemService(SmsManager.class);
      return subId >= 0 ? sm.createForSubscriptionId(subId) : sm;
    }
    return subId >= 0 ? SmsManager.getSmsManagerForSubscriptionId(subId) : SmsManager.getDefault();
  }

  /**
   * Cache of the keystore key; null until storeKey() first runs.
   */
  private SecretKey storeKey;

  public synchronized SecretKey storeKey() throws IOException,
      java.security.InvalidAlgorithmParameterException, java.security.KeyStoreException,
      java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException,
      java.security.UnrecoverableEntryException, java.security.cert.CertificateException {
    // synchronized, so two threads cannot both find no alias and generate two keys.
    if (storeKey != null) return storeKey;
    java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (ks.containsAlias(STORE_KEY)) {
      java.security.KeyStore.SecretKeyEntry entry = (java.security.KeyStore.SecretKeyEntry)
          ks.getEntry(STORE_KEY, null);
      storeKey = entry.getSecretKey();
    } else {
      KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");
      // A 256-bit AES key for GCM with no padding, usable only to encrypt and decrypt. Its
      // material never leaves the keystore, and by default the keystore supplies the IV when
      // encrypting.
      kg.init(new KeyGenParameterSpec.Builder(STORE_KEY,
              KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setKeySize(256)
          .build());
      storeKey = kg.generateKey();
    }
    return storeKey;
  }

  /** Streams the picked file to target with an HTTP PUT on the pool, reporting progress to the page. */
  private void streamUpload(final String id, final String target, final String token, final Uri uri) {
    // Fallbacks for when the provider reports no name or size; a size of -1 means unknown.
    String name = "file.pdf";
    long size = -1;
    try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
      if (c != null && c.moveToFirst()) {
        int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int si = c.getColumnIndex(OpenableColumns.SIZE);
        if (ni >= 0 && c.getString(ni) != null) name = c.getString(ni);
        if (si >= 0 && !c.isNull(si)) size = c.getLong(si);
      }
    } catch (Exception ignored) {}
    final String fname = name;
    final long fsize = size;
    // Tells the page the name and size before any bytes are sent.
    js("window.__uploadPicked", id, fname, fsize);

    pool.execute(new Runnable() { public void run() {
      HttpURLConnection c = null;
      int http = 0; String resp = "";
      try (InputStream in = getContentResolver().openInputStream(uri)) {
        if (in == null) throw new Exception("không mở được file");
        c = (HttpURLConnection) new URL(target).openConnection();
        // Redirects are not followed, so the body and the bearer token are sent only to target.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setConnectTimeout(15000);
        c.setReadTimeout(600000);          // large files on slow networks can take long
        c.setRequestProperty("Content-Type", "application/pdf");
        c.setRequestProperty("Authorization", "Bearer " + token);
        // A known size streams with a fixed Content-Length. An unknown size is sent in 64 KiB
        // chunks, so HttpURLConnection does not buffer the whole body in memory.
        if (fsize > 0) c.setFixedLengthStreamingMode(fsize); else c.setChunkedStreamingMode(64 * 1024);
        try (OutputStream out = c.getOutputStream()) {
          byte[] buf = new byte[64 * 1024];
          int n; long done = 0; int lastPct = -1;
          while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n); done += n;
            // Example: a 10 MB file in 64 KiB chunks. The first chunk gives pct 0, which is only 1
            // above -1, so it is not reported. pct 1 is then reported (lastPct 1), then 3, 5, and
            // so on. With an unknown size, pct is -1 and every chunk reports its byte count.
            int pct = fsize > 0 ? (int) (done * 100 / fsize) : -1;
            // Report on a change of at least 2%, at 100%, or on every chunk when the size is unknown.
            if (pct < 0 || (pct != lastPct && (pct - lastPct >= 2 || pct == 100))) {
              lastPct = pct;
              js("window.__uploadProgress", id, pct, done);
            }
          }
        }
        // Completes the request and waits for the status; http stays 0 if anything before this
        // throws.
        http = c.getResponseCode();
        // Error statuses carry their body on getErrorStream, which may be null and so gives an
        // empty response.
        InputStream body = http >= 400 ? c.getErrorStream() : c.getInputStream();
        resp = body == null ? "" : readAll(body);
      } catch (Exception e) {
        // Double quotes in the message become single quotes, so the hand-built JSON keeps its
        // quoting.
        resp = "{\"error\":\"Tải file lên bị lỗi: " + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
      } finally {
        // Releases the connection after both success and failure.
        if (c != null) c.disconnect();
      }
      // Sent once per upload, whether it succeeded or failed; http 0 means no response came.
      js("window.__uploadDone", id, http, resp, fname);
    }});
  }

  /**
   * Reads to the end of the stream and decodes the whole body as UTF-8.
   */
  private static String readAll(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] t = new byte[8192]; int n;
    while ((n = in.read(t)) > 0) b.write(t, 0, n);
    return b.toString("UTF-8");
  }

  private void evaluate(String js) {
    web.evaluateJavascript(js, null);
  }

  @Override public void onActivityResult(int req, int res, Intent data) {
    // pendingUpload is cleared first, so a later result cannot restart the job. A cancel or empty
    // pick reports http 0 with the error "cancel" and an empty name.
    if (req == REQ_UPLOAD && pendingUpload != null) {
      String[] p = pendingUpload; pendingUpload = null;
      if (res == RESULT_OK && data != null && data.getData() != null) streamUpload(p[0], p[1], p[2], data.getData());
      else js("window.__uploadDone", p[0], 0, "{\"error\":\"cancel\"}", "");
      return;
    }
    // A null array on cancel still answers the WebView, so the file input can be used again.
    if (req == REQ_FILE && fileCallback != null) {
      Uri[] out = null;
      if (res == RESULT_OK && data != null && data.getData() != null) {
        out = new Uri[]{ data.getData() };
      }
      fileCallback.onReceiveValue(out);
      fileCallback = null;
      return;
    }
    super.onActivityResult(req, res, data);
  }

  /** Let the page handle back navigation first. */
  @Override public void onBackPressed() {
    // The result comes back JSON-encoded, so only a returned true counts as "true". Anything else,
    // including a missing handler's false or undefined, falls through to the default back action.
    web.evaluateJavascript("window.__onBack ? window.__onBack() : false", new ValueCallback<String>() {
      public void onReceiveValue(String handled) {
        if (!"true".equals(handled)) {
          MainActivity.super.onBackPressed();
        }
      }
    });
  }

  @Override public void onDestroy() {
    // unregisterReceiver throws if the receiver is not registered; the exception is ignored so
    // shutdown continues.
    try { unregisterReceiver(smsReceiver); } catch (Exception ignored) {}
    pool.shutdownNow();
    super.onDestroy();
  }

  /** Sends the permission results to the page callback waiting under permCallbackId. */
  @Override public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
    // Results for other request codes, or with no callback waiting, are dropped.
    if (req != REQ_PERMS || permCallbackId == null) return;
    try {
      JSONObject out = new JSONObject();
      // Keys are short names, e.g. {"SEND_SMS":true,"READ_CONTACTS":false}. An interrupted request
      // arrives with empty arrays and sends {}.
      for (int i = 0; i < perms.length; i++) out.put(shortName(perms[i]), results[i] == PackageManager.PERMISSION_GRANTED);
      js("window.__permsDone", permCallbackId, out.toString());
    } catch (Exception ignored) {}
    // Cleared even when sending failed, so the next request can set its own id.
    permCallbackId = null;
  }

  /** "android.permission.SEND_SMS" → "SEND_SMS" — khoá cho đối tượng trả về JS. */
  private static String shortName(String p) { return p.substring(p.lastIndexOf('.') + 1); }

  @Override public void onResume() {
    super.onResume();
    // Runs on every resume, including the return from a picker or permission dialog, and does
    // nothing when the page defines no handler.
    if (web != null) web.evaluateJavascript("window.__onResume && window.__onResume()", null);
  }
}
