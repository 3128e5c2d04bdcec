/*
 * Drives the InolahSyncFile plugin against the Documents provider registered in @Before. picked
 * sends a call that opens the document picker, checks the picker's action and answers it with
 * RESULT_OK and a uri carrying read, write and persistable grants, or with RESULT_CANCELED when
 * doc is null. call is for methods that open no picker, and put writes a document directly.
 */
package com.midanix.inolah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.midanix.inolah.stubs.Documents;

import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SyncFileTest {
  private Page page;

  @Before
  public void start() {
    // Registered before Page.start so its authority resolves for every call.
    Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
    page = Page.start();
  }

  /** Sends the call, answers the document picker it opens with the given document (null: cancel). */
  private Object picked(String method, String options, String expectAction, Uri doc) throws Exception {
    String id = page.send("InolahSyncFile", method, options);
    ShadowActivity.IntentForResult started = page.startedForResult();
    assertEquals(expectAction, started.intent.getAction());
    // The persistable grant lets the plugin keep access to the uri; the first test counts such
    // kept permissions.
    shadowOf(page.activity).receiveResult(started.intent, doc == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
      doc == null ? null : new Intent().setData(doc).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    return Page.result(page.answer(id));
  }

  private Object call(String method, String options) throws Exception {
    return Page.result(page.call("InolahSyncFile", method, options));
  }

  private static void put(Uri doc, byte[] data) throws Exception {
    // "wt" truncates, so shorter data replaces the file instead of overwriting only its start.
    try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(doc, "wt")) {
      out.write(data);
    }
  }

  @Test
  public void createWriteReadPickAndUnlink() throws Exception {
    picked("create", "{\"slot\":\"wallets\",\"name\":\"backup.inolah\",\"data\":\"first version\"}",
      Intent.ACTION_CREATE_DOCUMENT, Documents.uri("backup.inolah"));
    // The label is the display name the provider's query returns, which is the uri's last segment.
    assertEquals("{\"linked\":true,\"label\":\"backup.inolah\"}", call("status", "{\"slot\":\"wallets\"}").toString());
    assertEquals("{\"data\":\"first version\"}", call("read", "{\"slot\":\"wallets\"}").toString());
    // The answer to write is not checked; the read after it is.
    call("write", "{\"slot\":\"wallets\",\"data\":\"v2\"}");
    assertEquals("{\"data\":\"v2\"}", call("read", "{\"slot\":\"wallets\"}").toString());
    // Slots are kept apart: guard is unlinked while wallets is linked.
    assertEquals(false, ((JSONObject) call("status", "{\"slot\":\"guard\"}")).getBoolean("linked"));

    put(Documents.uri("guard.inolah"), "guard data".getBytes());
    assertEquals("guard data", ((JSONObject) picked("pick", "{\"slot\":\"guard\"}", Intent.ACTION_OPEN_DOCUMENT,
      Documents.uri("guard.inolah"))).getString("data"));
    // One persisted permission per linked slot, wallets and guard; unlink gives one back.
    assertEquals(2, RuntimeEnvironment.getApplication().getContentResolver().getPersistedUriPermissions().size());
    call("unlink", "{\"slot\":\"guard\"}");
    assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver().getPersistedUriPermissions().size());
    assertEquals("gone", call("read", "{\"slot\":\"guard\"}"));
  }

  @Test
  public void badInputCancelAndOversizedFile() throws Exception {
    assertEquals("bad input", call("create", "{\"name\":\"../x.inolah\",\"data\":\"d\"}"));
    assertEquals("bad input", call("create", "{\"name\":\"x.inolah\",\"data\":\"\"}"));
    // 2,000,001 copies of é, 4,000,002 bytes in UTF-8, also get bad input.
    assertEquals("bad input", call("create", new JSONObject().put("name", "x.inolah").put("data", "\u00e9".repeat(2_000_001)).toString()));
    // None of the three rejected creates opened the picker.
    assertEquals(null, shadowOf(page.activity).getNextStartedActivityForResult());
    assertEquals("cancelled", picked("pick", "{}", Intent.ACTION_OPEN_DOCUMENT, null));
    // 4,000,001 zero bytes: the pick answers with code read and links nothing.
    put(Documents.uri("big.inolah"), new byte[4_000_001]);
    assertEquals("read", picked("pick", "{}", Intent.ACTION_OPEN_DOCUMENT, Documents.uri("big.inolah")));
    assertEquals(false, ((JSONObject) call("status", "{}")).getBoolean("linked"));
  }
}
