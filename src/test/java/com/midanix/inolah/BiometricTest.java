/*
 * Robolectric tests for the page's "InolahBiometric" calls, with the sensor and the prompt driven
 * through Robolectric shadows. Calls that answer at once go through call, while calls that show a
 * prompt go through prompted. prompted sends the call, waits for the prompt, acts as the user and
 * then reads the answer. The tests cover status, enrolment returning a secret, unlocking to the
 * same secret, removal, and the separate device key.
 */
package com.midanix.inolah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BiometricTest {
  private Page page;

  private static void sensor(boolean can) {
    // The BiometricManager shadow decides what canAuthenticate reports.
    ShadowBiometricManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
    sensor.setCanAuthenticate(can);
  }

  /** Sends the call, waits for the prompt, lets the user act on it, and returns the answer. */
  private Object prompted(String method, Runnable user) throws Exception {
    // Clears any earlier prompt so that the wait below ends only on this call's prompt.
    ShadowBiometricPrompt.reset();
    String id = page.send("InolahBiometric", method, "{}");
    // Idles for up to 400 rounds until a prompt appears. If none appears, the user action still
    // runs and the answer shows what happened.
    for (int i = 0; ShadowBiometricPrompt.getCurrentPrompt() == null && i < 400; i++) Page.idle();
    user.run();
    return Page.result(page.answer(id));
  }

  @Test
  public void enrolUnlockRemoveAndDeviceKey() throws Exception {
    sensor(true);
    // With the fingerprint feature present, status reports kind "print".
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    page = Page.start();
    JSONObject status = (JSONObject) Page.result(page.call("InolahBiometric", "status", "{}"));
    assertEquals("{\"available\":true,\"kind\":\"print\",\"enrolled\":false,\"reason\":\"\"}", status.toString());
    String secret = ((JSONObject) prompted("enrol", ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully)).getString("secret");
    // The secret is 32 bytes, sent as Base64 without line breaks.
    assertEquals(32, Base64.decode(secret, Base64.NO_WRAP).length);
    assertEquals(true, ((JSONObject) Page.result(page.call("InolahBiometric", "status", "{}"))).getBoolean("enrolled"));
    assertEquals(secret, ((JSONObject) prompted("unlock", ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully)).getString("secret"));
    page.call("InolahBiometric", "remove", "{}");
    // After removal, unlock answers "gone" at once, without a prompt.
    assertEquals("gone", Page.result(page.call("InolahBiometric", "unlock", "{}")));

    String key = ((JSONObject) Page.result(page.call("InolahBiometric", "deviceKey", "{}"))).getString("key");
    assertEquals(32, Base64.decode(key, Base64.NO_WRAP).length);
    // The device key stays the same between calls until deviceKeyRemove, after which a new key is
    // made.
    assertEquals(key, ((JSONObject) Page.result(page.call("InolahBiometric", "deviceKey", "{}"))).getString("key"));
    page.call("InolahBiometric", "deviceKeyRemove", "{}");
    assertNotEquals(key, ((JSONObject) Page.result(page.call("InolahBiometric", "deviceKey", "{}"))).getString("key"));
  }

  @Test
  public void noSensorCancelAndNeverEnrolled() throws Exception {
    sensor(false);
    page = Page.start();
    assertEquals("unavailable", Page.result(page.call("InolahBiometric", "enrol", "{}")));
    String reason = ((JSONObject) Page.result(page.call("InolahBiometric", "status", "{}"))).getString("reason");
    // With no usable sensor, either reason is accepted.
    assertEquals(true, reason.equals("not_enrolled") || reason.equals("unavailable"));
    assertEquals("gone", Page.result(page.call("InolahBiometric", "unlock", "{}")));
    sensor(true);
    // Cancelling the prompt makes enrol answer "cancelled".
    assertEquals("cancelled", prompted("enrol", ShadowBiometricPrompt::cancelCurrentSession));
  }
}
