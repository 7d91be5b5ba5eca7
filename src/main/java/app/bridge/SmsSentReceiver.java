/*
 * Takes each SMS_SENT report of a part that JsBridge.sendSms sent and counts it off the activity's
 * smsPending; the last part of a message answers window.__smsDone.
 */
package app.bridge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import vn.brideren.app.MainActivity;

public class SmsSentReceiver extends BroadcastReceiver {

  private final MainActivity a;

  public SmsSentReceiver(MainActivity a) { this.a = a; }

  @Override public void onReceive(Context context, Intent intent) {
    String id = intent.getStringExtra("id");
    int code = getResultCode();
    int[] p;
    synchronized (a.smsPending) {
      p = a.smsPending.get(id);
      if (p == null) return;
      // The first failing code is kept; later parts only count off.
      if (code != Activity.RESULT_OK && p[1] == Activity.RESULT_OK) p[1] = code;
      if (--p[0] > 0) return;
      a.smsPending.remove(id);
    }
    boolean ok = p[1] == Activity.RESULT_OK;
    a.js("window.__smsDone", id, ok, ok ? "" : MainActivity.smsError(p[1]));
  }
}
