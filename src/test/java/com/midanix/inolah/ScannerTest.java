/*
 * Drives the InolahScanner plugin's scan call from the page to ScannerActivity and back. scanner()
 * builds the activity from the intent MainActivity started and keeps that intent in started, which
 * finish needs to hand the result back, so for each call scanner must run before finish. frame
 * feeds one preview frame, blank or with a QR code drawn into it, to the activity's camera.
 */
package com.midanix.inolah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
  private Page page;
  private Intent started;

  /** Opens ScannerActivity from the intent the plugin started, as Android does. */
  private ActivityController<ScannerActivity> scanner() {
    started = page.startedForResult().intent;
    return Robolectric.buildActivity(ScannerActivity.class, started).setup();
  }

  /** Hands the scanner's result back to MainActivity and returns the call's answer. */
  private Object finish(ActivityController<ScannerActivity> sc, String id) throws Exception {
    // The scanner must already have finished itself; finish only reads its result.
    assertTrue(sc.get().isFinishing());
    ShadowActivity s = shadowOf(sc.get());
    // An activity built on its own controller does not send its result back by itself, so it is
    // delivered to MainActivity with the launch intent.
    shadowOf(page.activity).receiveResult(started, s.getResultCode(), s.getResultIntent());
    return Page.result(page.answer(id));
  }

  private static void frame(ScannerActivity act, String text) throws Exception {
    Camera camera = ReflectionHelpers.getField(act, "camera");
    Camera.Size size = camera.getParameters().getPreviewSize();
    // NV21 is a full Y plane plus a half-size interleaved chroma plane: 640x480 gives 307200 +
    // 153600 = 460800 bytes.
    byte[] nv21 = new byte[size.width * size.height * 3 / 2];
    java.util.Arrays.fill(nv21, (byte) 255);
    if (text != null) {
      // A square as tall as the frame, drawn from the top-left corner; it fits in each row only
      // while width is at least height.
      BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
      for (int y = 0; y < m.getHeight(); y++)
        for (int x = 0; x < m.getWidth(); x++) if (m.get(x, y)) nv21[y * size.width + x] = 0;
    }
    shadowOf(camera).invokePreviewCallback(nv21);
  }

  @Test
  public void scanReturnsTheDecodedText() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    page = Page.start();
    // A 130-character hint checks that the started intent carries it cut to 120.
    String id = page.send("InolahScanner", "scan", "{\"hint\":\"" + "h".repeat(130) + "\",\"close\":\"Close\"}");
    ActivityController<ScannerActivity> sc = scanner();
    assertEquals(120, sc.getIntent().getStringExtra("hint").length());
    // Kept so it can be checked as released after the activity stops.
    Camera camera = ReflectionHelpers.getField(sc.get(), "camera");
    frame(sc.get(), "inolah:pay/abcdefghij");
    assertEquals("inolah:pay/abcdefghij", ((JSONObject) finish(sc, id)).getString("text"));
    sc.pause().stop();
    assertTrue(shadowOf(camera).isReleased());
  }

  @Test
  public void deniedCameraOrCloseReject() throws Exception {
    page = Page.start();
    String id = page.send("InolahScanner", "scan", "{}");
    // Up to 200 idle passes for the permission request; if none comes, asked is null and the next
    // line throws.
    for (int i = 0; shadowOf(page.activity).getLastRequestedPermission() == null && i < 200; i++) Page.idle();
    ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
    page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
      new int[] { PackageManager.PERMISSION_DENIED });
    assertEquals("denied", Page.result(page.answer(id)));

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    id = page.send("InolahScanner", "scan", "{\"close\":\"Fermer\"}");
    ActivityController<ScannerActivity> sc = scanner();
    // A frame without a code must leave the scanner open.
    frame(sc.get(), null);
    assertTrue(!sc.get().isFinishing());
    Button close = findButton(sc.get().getWindow().getDecorView());
    assertEquals("Fermer", close.getText().toString());
    close.performClick();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(sc.get()).getResultCode());
    assertEquals("cancelled", finish(sc, id));
  }

  /**
   * Depth-first, giving the first Button in child order or null, so the close button must come
   * before any other button.
   */
  private static Button findButton(View v) {
    if (v instanceof Button) return (Button) v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        Button b = findButton(((ViewGroup) v).getChildAt(i));
        if (b != null) return b;
      }
    return null;
  }
}
