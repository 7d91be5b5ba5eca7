/*
 * Checks sendSms on two fake SIMs. The text is split into parts and sent through the chosen
 * subscription's SmsManager, and each part's sent intent is then fired by hand. The page hears
 * window.__smsDone once per message, after its last part, with the text for its first failure.
 */
package vn.brideren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;

public class SmsTest extends AppTest {

  /**
   * 539 characters (60 copies of 8 plus 59 spaces); the test asserts that it splits into more than
   * one part.
   */
  static final String TEXT = String.join(" ", Collections.nCopies(60, "Chào bạn"));

  /** Sends TEXT and gives what the second SIM's manager (subscription 8) sent. */
  TextMultipartParams send(String id, int sim) {
    bridge.sendSms(id, "0901234567", TEXT, sim);
    // Reads subscription 8 only, so both SIM 2 and the out-of-range SIM 3 must have been sent
    // through it.
    SmsManager second = activity.getSystemService(SmsManager.class).createForSubscriptionId(8);
    return shadowOf(second).getLastSentMultipartTextMessageParams();
  }

  void start2Sims() {
    start();
    giveSims();
    grant("android.permission.READ_PHONE_STATE");
  }

  /** Answers each part, the first ones with codes and the rest RESULT_OK; the page hears nothing before the last. */
  List<String> answer(TextMultipartParams sent, int... codes) throws Exception {
    int before = scripts().size();
    List<PendingIntent> parts = sent.getSentIntents();
    assertEquals(sent.getParts().size(), parts.size());
    for (int i = 0; i < parts.size(); i++) {
      // Checked before each part: no __smsDone may appear until every part has reported.
      assertEquals(before, scripts().size());
      // The code given here is what SmsSentReceiver reads as getResultCode().
      parts.get(i).send(activity, i < codes.length ? codes[i] : Activity.RESULT_OK, null);
    }
    return scripts().subList(before, scripts().size());
  }

  @Test public void longTextLeavesOnTheChosenSimInPartsAndAnswersOnce() throws Exception {
    start2Sims();
    TextMultipartParams sent = send("s1", 2);
    assertEquals("0901234567", sent.getDestinationAddress());
    assertEquals(TEXT, String.join("", sent.getParts()));
    assertTrue(sent.getParts().size() > 1);
    assertEquals(List.of("window.__smsDone(\"s1\",true,\"\")"), answer(sent));
  }

  @Test public void eachMessageEndsForItselfWithItsFirstFailure() throws Exception {
    start2Sims();
    // SIM 3 of two falls back to the second.
    TextMultipartParams first = send("s2", 3);
    TextMultipartParams second = send("s3", 2);
    // Codes 4 and 5 both fail; only the first, 4 (RESULT_ERROR_NO_SERVICE), picks the text.
    assertEquals(List.of("window.__smsDone(\"s2\",false,\"Không có sóng\")"), answer(first, 4, 5));
    // s3 has its own smsPending entry, so s2's failures leave it untouched.
    assertEquals(List.of("window.__smsDone(\"s3\",true,\"\")"), answer(second));
    bridge.sendSms("s4", "", "hi", 1);
    // The empty number makes the send throw, so the catch answers at once with smsError(0). It is
    // index 2 after the one answer each for s2 and s3.
    assertEquals("window.__smsDone(\"s4\",false,\"Lỗi gửi\")", scripts().get(2));
  }
}
