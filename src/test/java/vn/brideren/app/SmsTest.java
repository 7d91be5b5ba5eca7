package vn.brideren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

public class SmsTest extends AppTest {

  static final String TEXT = String.join(" ", Collections.nCopies(60, "Chào bạn"));

  /** Two SIMs, the second with subscription 8; sends TEXT and gives what SIM 2's manager sent. */
  TextMultipartParams send(String id, int sim) {
    bridge.sendSms(id, "0901234567", TEXT, sim);
    SmsManager second = activity.getSystemService(SmsManager.class).createForSubscriptionId(8);
    return shadowOf(second).getLastSentMultipartTextMessageParams();
  }

  void start2Sims() {
    start();
    grant("android.permission.READ_PHONE_STATE");
    shadowOf(activity.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
        SubscriptionInfoBuilder.newBuilder().setId(8).setSimSlotIndex(1).buildSubscriptionInfo(),
        SubscriptionInfoBuilder.newBuilder().setId(5).setSimSlotIndex(0).buildSubscriptionInfo());
  }

  /** Answers each part with its code and checks that the page hears nothing before the last. */
  List<String> answer(TextMultipartParams sent, int... codes) throws Exception {
    assertEquals(codes.length, sent.getSentIntents().size());
    for (int i = 0; i < codes.length; i++) {
      assertEquals(0, scripts().size());
      sent.getSentIntents().get(i).send(activity, codes[i], null);
    }
    return scripts();
  }

  @Test public void longTextLeavesOnTheChosenSimInPartsAndAnswersOnce() throws Exception {
    start2Sims();
    TextMultipartParams sent = send("s1", 2);
    assertEquals("0901234567", sent.getDestinationAddress());
    assertEquals(TEXT, String.join("", sent.getParts()));
    assertTrue(sent.getParts().size() > 1);
    int[] ok = new int[sent.getParts().size()];
    java.util.Arrays.fill(ok, Activity.RESULT_OK);
    assertEquals(List.of("window.__smsDone(\"s1\",true,\"\")"), answer(sent, ok));
  }

  @Test public void aFailedPartFailsTheMessage() throws Exception {
    start2Sims();
    // SIM 3 of two falls back to the second.
    TextMultipartParams sent = send("s2", 3);
    int[] codes = new int[sent.getParts().size()];
    java.util.Arrays.fill(codes, Activity.RESULT_OK);
    codes[0] = 4;
    assertEquals(List.of("window.__smsDone(\"s2\",false,\"Không có sóng\")"), answer(sent, codes));
    bridge.sendSms("s3", "", "hi", 1);
    assertEquals("window.__smsDone(\"s3\",false,\"Lỗi gửi\")", scripts().get(1));
  }
}
