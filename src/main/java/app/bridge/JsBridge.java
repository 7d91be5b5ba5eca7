/*
 * window.Native: the calls the page makes into native code. Each one runs through the activity's
 * own members; answers that come later go back through its js().
 */
package app.bridge;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vn.brideren.app.MainActivity;

public class JsBridge {

  private final MainActivity a;

  public JsBridge(MainActivity a) { this.a = a; }

  /** names: a JSON array of short names; unknown ones are left out. Answered by __permsDone. */
  @JavascriptInterface public void requestPerms(String id, String names) throws JSONException {
    JSONArray n = new JSONArray(names);
    List<String> perms = new ArrayList<>();
    for (int i = 0; i < n.length(); i++) {
      String p = MainActivity.fullPerm(n.getString(i));
      if (p != null) perms.add(p);
    }
    a.permCallbackId = id;
    a.requestPermissions(perms.toArray(new String[0]), MainActivity.REQ_PERMS);
  }

  /** [{"name","phones","emails"}] in display-name order; "[]" without READ_CONTACTS. */
  @JavascriptInterface public String contacts() throws JSONException {
    if (!a.granted("android.permission.READ_CONTACTS")) return "[]";
    Map<String, JSONObject> byId = new LinkedHashMap<>();
    a.readKind(byId, Phone.CONTENT_URI, Phone.NUMBER, "phones");
    a.readKind(byId, Email.CONTENT_URI, Email.ADDRESS, "emails");
    // Someone with only emails comes in on the second query, so the order is set again here.
    List<JSONObject> list = new ArrayList<>(byId.values());
    list.sort((x, y) -> x.optString("name").compareTo(y.optString("name")));
    return new JSONArray(list).toString();
  }

  /** [{"slot","name"}] in slot order; SIM number n of sendSms is entry n-1. */
  @JavascriptInterface public String sims() throws JSONException {
    JSONArray out = new JSONArray();
    for (SubscriptionInfo s : a.sims()) {
      out.put(new JSONObject().put("slot", s.getSimSlotIndex()).put("name", String.valueOf(s.getDisplayName())));
    }
    return out.toString();
  }

  /** Sends text as one multipart message on SIM number sim; SmsSentReceiver answers __smsDone. */
  @JavascriptInterface public void sendSms(String id, String phone, String text, int sim) {
    try {
      SmsManager sm = a.smsManagerFor(sim);
      ArrayList<String> parts = sm.divideMessage(text);
      ArrayList<PendingIntent> sent = new ArrayList<>();
      // Each part gets its own request code, so the system keeps one PendingIntent per part.
      for (int i = 0; i < parts.size(); i++) {
        Intent in = new Intent(MainActivity.SMS_SENT).setPackage(a.getPackageName()).putExtra("id", id);
        sent.add(PendingIntent.getBroadcast(a, a.smsSeq++, in, PendingIntent.FLAG_IMMUTABLE));
      }
      // [parts not yet reported, first failing code]; RESULT_OK while none failed.
      synchronized (a.smsPending) { a.smsPending.put(id, new int[]{parts.size(), Activity.RESULT_OK}); }
      sm.sendMultipartTextMessage(phone, null, parts, sent, null);
    } catch (Exception e) {
      synchronized (a.smsPending) { a.smsPending.remove(id); }
      a.js("window.__smsDone", id, false, MainActivity.smsError(0));
    }
  }

  /** Picks one PDF; onActivityResult streams it to target with the bearer token. */
  @JavascriptInterface public void upload(String id, String target, String token) {
    a.pendingUpload = new String[]{id, target, token};
    a.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf")
        .addCategory(Intent.CATEGORY_OPENABLE), MainActivity.REQ_UPLOAD);
  }

  @JavascriptInterface public void openExternal(String url) { a.openExternal(url); }

  /** Keeps "IV:ciphertext", both Base64, under name; the keystore picks the IV. */
  @JavascriptInterface public void storeSet(String name, String value) throws Exception {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, a.storeKey());
    byte[] enc = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
    prefs().edit().putString(name, Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ":"
        + Base64.encodeToString(enc, Base64.NO_WRAP)).apply();
  }

  /** The value stored under name, or null where there is none or it can't be read. */
  @JavascriptInterface public String storeGet(String name) {
    try {
      String[] v = prefs().getString(name, null).split(":");
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.DECRYPT_MODE, a.storeKey(), new GCMParameterSpec(128, Base64.decode(v[0], Base64.NO_WRAP)));
      return new String(c.doFinal(Base64.decode(v[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return null;
    }
  }

  /** Read by onCreate, so it takes effect at the next start. */
  @JavascriptInterface public void setSecure(boolean on) {
    prefs().edit().putBoolean("secure", on).apply();
  }

  private SharedPreferences prefs() { return a.getSharedPreferences("fsend", Activity.MODE_PRIVATE); }
}
