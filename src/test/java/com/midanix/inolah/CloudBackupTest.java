/*
 * Robolectric tests for the page's "InolahCloudBackup" calls: saving, listing and removing small
 * keyed backups, and sharing an export file through the system chooser. device sets whether Play
 * services are installed and whether the screen lock is secure, the two conditions these calls
 * depend on. It must run before the calls it affects. share drives one round trip through the
 * chooser and returns the "done" flag from the answer.
 */
package com.midanix.inolah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
  /**
   * Keys are the prefix followed by 16 hex digits; "inolah.backup.xyz" below is refused.
   */
  private static final String A = "inolah.backup.0123456789abcdef", B = "inolah.backup.fedcba9876543210";
  private Page page;

  private Object call(String method, String options) throws Exception {
    return Page.result(page.call("InolahCloudBackup", method, options));
  }

  private static void device(boolean play, boolean secure) {
    if (play) {
      PackageInfo gms = new PackageInfo();
      // Installing a package under this name makes Play services count as present for these tests.
      gms.packageName = "com.google.android.gms";
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
  }

  /** Shares a file; the user picks a target (or not) in the chooser; returns whether it was done. */
  private boolean share(boolean pick) throws Exception {
    String id = page.send("InolahCloudBackup", "shareFile", "{\"name\":\"wallet-01.inolah\",\"data\":\"{}\"}");
    ShadowActivity.IntentForResult chooser = page.startedForResult();
    // The chooser wraps the share intent, and the stream URI inside it must come from the app's
    // file provider.
    Uri uri = chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.midanix.inolah.fileprovider", uri.getAuthority());
    List<PendingIntent> created = ReflectionHelpers.getStaticField(ShadowPendingIntent.class, "createdIntents");
    // Sending the newest PendingIntent is how the chooser reports that a target was picked.
    // Without a pick, the result is RESULT_CANCELED as well.
    if (pick) created.get(created.size() - 1).send();
    shadowOf(page.activity).receiveResult(chooser.intent, pick ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    // Advances the main looper by four seconds so that delayed work runs before the answer is
    // read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    return ((JSONObject) Page.result(page.answer(id))).getBoolean("done");
  }

  @Test
  public void saveListRemoveAndShare() throws Exception {
    device(true, true);
    page = Page.start();
    assertEquals(true, ((JSONObject) call("status", "{}")).getBoolean("e2e"));
    call("save", "{\"key\":\"" + A + "\",\"data\":\"one\"}");
    call("save", "{\"key\":\"" + B + "\",\"data\":\"two\"}");
    // Writes an entry under a key the app did not create straight into the "blockstore"
    // preferences. list still reports two items, so such entries are left out.
    RuntimeEnvironment.getApplication().getSharedPreferences("blockstore", 0).edit().putString("foreign", "eA==").commit();
    assertEquals(2, ((JSONObject) call("list", "{}")).getJSONArray("items").length());
    assertEquals(true, ((JSONObject) call("remove", "{\"key\":\"" + A + "\"}")).getBoolean("removed"));
    assertEquals("[{\"key\":\"" + B + "\",\"data\":\"two\"}]", ((JSONObject) call("list", "{}")).getJSONArray("items").toString());

    assertTrue(share(true));
    // The exported file lands in the cache "guard" folder and holds exactly the shared data.
    assertEquals("{}", new String(java.nio.file.Files.readAllBytes(
      new File(RuntimeEnvironment.getApplication().getCacheDir(), "guard/wallet-01.inolah").toPath())));
    assertEquals(false, share(false));
  }

  @Test
  public void staleExportNoPlayServicesNoLockScreenAndBadInput() throws Exception {
    // A leftover export created before start, which Page.start is expected to delete.
    File stale = new File(RuntimeEnvironment.getApplication().getCacheDir(), "guard/old.inolah");
    stale.getParentFile().mkdirs();
    assertTrue(stale.createNewFile());
    device(false, false);
    page = Page.start();
    assertEquals(false, stale.exists());
    assertEquals(false, ((JSONObject) call("status", "{}")).getBoolean("available"));
    assertEquals("unavailable", call("list", "{}"));
    assertEquals("unavailable", call("save", "{\"key\":\"" + A + "\",\"data\":\"one\"}"));
    assertEquals("unavailable", call("remove", "{\"key\":\"" + A + "\"}"));
    // With Play services present but no secure lock, save answers "no_e2e" instead of
    // "unavailable".
    device(true, false);
    assertEquals("no_e2e", call("save", "{\"key\":\"" + A + "\",\"data\":\"one\"}"));
    assertEquals("bad input", call("save", "{\"key\":\"inolah.backup.xyz\",\"data\":\"one\"}"));
    assertEquals("bad input", call("save", "{\"key\":\"" + A + "\",\"data\":\"\"}"));
    // Data of 4097 characters is refused.
    assertEquals("bad input", call("save", "{\"key\":\"" + A + "\",\"data\":\"" + "x".repeat(4097) + "\"}"));
    // Names that climb out of the folder, or that lack the .inolah ending, are refused.
    assertEquals("bad input", call("shareFile", "{\"name\":\"../wallet.inolah\",\"data\":\"x\"}"));
    assertEquals("bad input", call("shareFile", "{\"name\":\"wallet.txt\",\"data\":\"x\"}"));
  }
}
