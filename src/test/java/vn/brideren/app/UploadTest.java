/*
 * Checks the PDF upload and the file input. upload() opens a GET_CONTENT picker for PDFs, and
 * after the picker answers the activity reports __uploadPicked, __uploadProgress and finally
 * __uploadDone. These come asynchronously, so the tests poll for the last one. A local HttpServer
 * takes the PUT so the method, headers and body can be checked. The file-input test drives the
 * WebChromeClient directly and checks that its callback gets the picked Uri or null.
 */
package vn.brideren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient.FileChooserParams;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class UploadTest extends AppTest {

  /**
   * Served by Provider under authority test.files; its last segment, doc.pdf, keys the rows.
   */
  static final Uri PDF = Uri.parse("content://test.files/doc.pdf");

  /** Serves doc.pdf, 300 KiB: its name and size from a provider, its bytes from the resolver. */
  byte[] servePdf() {
    byte[] pdf = new byte[300 * 1024];
    // Seed 1 gives the same bytes on every run, and a byte-for-byte match of random content shows
    // the body reached the server whole.
    new Random(1).nextBytes(pdf);
    // One row in the fallback columns _display_name and _size: the name, and 300 × 1024 = 307200
    // bytes.
    Provider.rows.put("doc.pdf", new Object[][]{{"doc.pdf", pdf.length}});
    Robolectric.setupContentProvider(Provider.class, "test.files");
    // Provider answers the queries, but the bytes are opened through this supplier; it makes a
    // fresh stream on each call, so the file can be opened more than once.
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .registerInputStreamSupplier(PDF, () -> new ByteArrayInputStream(pdf));
    return pdf;
  }

  /** Starts an upload and answers its picker. */
  void upload(String id, String target, int result, Intent data) {
    bridge.upload(id, target, "tok");
    IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MainActivity.REQ_UPLOAD, picker.requestCode);
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
    assertEquals("application/pdf", picker.intent.getType());
    assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
    // Delivers the picker's result to the activity under REQ_UPLOAD; a cancel passes null data.
    shadowOf(activity).receiveResult(picker.intent, result, data);
  }

  /** The scripts sent, once one starts with done. */
  List<String> until(String done) throws Exception {
    // Runs the main looper (through scripts()) every 20 ms for up to about 10 s. It returns the
    // list even on timeout, and the assertions after it then fail.
    for (int i = 0; i < 500 && scripts().stream().noneMatch(s -> s.startsWith(done)); i++) Thread.sleep(20);
    return scripts();
  }

  @Test public void pickedPdfIsPutToTheTargetWithTheToken() throws Exception {
    byte[] pdf = servePdf();
    List<Object> got = new CopyOnWriteArrayList<>();
    // Port 0 lets the system pick a free port, read back below for the target URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/up", x -> {
      got.add(x.getRequestMethod());
      got.add(x.getRequestHeaders().getFirst("Authorization"));
      got.add(x.getRequestHeaders().getFirst("Content-Type"));
      got.add(x.getRequestBody().readAllBytes());
      byte[] body = "{\"ok\":true}".getBytes();
      // Status 201 and this body should reach __uploadDone unchanged.
      x.sendResponseHeaders(201, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    server.start();
    try {
      start();
      upload("u1", "http://127.0.0.1:" + server.getAddress().getPort() + "/up", Activity.RESULT_OK, new Intent().setData(PDF));
      List<String> js = until("window.__uploadDone");
      assertEquals(List.of("PUT", "Bearer tok", "application/pdf"), got.subList(0, 3));
      assertArrayEquals(pdf, (byte[]) got.get(3));
      // The first script after start() is the picked-file notice, with the name and size from the
      // provider.
      assertEquals("window.__uploadPicked(\"u1\",\"doc.pdf\",307200)", js.get(0));
      // Only the final 100% step is checked.
      assertTrue(js.contains("window.__uploadProgress(\"u1\",100,307200)"));
      // The response body arrives escaped as a JSON string argument, with the file name last.
      assertEquals("window.__uploadDone(\"u1\",201,\"{\\\"ok\\\":true}\",\"doc.pdf\")", js.get(js.size() - 1));
    } finally {
      // Stops the server even when an assertion fails.
      server.stop(0);
    }
  }

  @Test public void cancelOrBadTargetEndsTheUploadWithAnError() throws Exception {
    servePdf();
    start();
    // A canceled picker ends at once with status 0, an error object and an empty file name, so no
    // polling is needed.
    upload("u2", "https://app-service.example/up", Activity.RESULT_CANCELED, null);
    assertEquals("window.__uploadDone(\"u2\",0,\"{\\\"error\\\":\\\"cancel\\\"}\",\"\")", scripts().get(0));
    // An empty target makes the upload fail after the file has been picked.
    upload("u3", "", Activity.RESULT_OK, new Intent().setData(PDF));
    // Index 2 comes after u2's cancel answer and the one script u3 sends before it fails.
    String done = until("window.__uploadDone(\"u3\"").get(2);
    assertTrue(done, done.startsWith("window.__uploadDone(\"u3\",0,\"{\\\"error\\\":\\\"Tải file lên bị lỗi: "));
  }

  @Test public void fileInputGetsThePickedFileOrNull() {
    start();
    Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);
    // Only createIntent is used here; the other methods just fill out the abstract class.
    FileChooserParams params = new FileChooserParams() {
      @Override public Intent createIntent() { return chooser; }
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[0]; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
    };
    List<Uri[]> answers = new ArrayList<>();
    // The first pass picks the PDF; the second cancels with no data.
    for (Intent data : new Intent[]{new Intent().setData(PDF), null}) {
      // true tells the WebView that the app took the callback; the activity keeps it until the
      // result comes.
      assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, params));
      IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(MainActivity.REQ_FILE, picker.requestCode);
      assertEquals(chooser, picker.intent);
      // The result code decides whether the callback gets the picked Uri or null.
      shadowOf(activity).receiveResult(chooser, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }
    assertArrayEquals(new Uri[]{PDF}, answers.get(0));
    // A cancel still answers the callback, with null.
    assertNull(answers.get(1));
  }
}
