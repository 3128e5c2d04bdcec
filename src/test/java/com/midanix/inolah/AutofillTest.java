/*
 * Robolectric tests for the autofill path. Logins are stored through the page's "InolahAutofill"
 * calls, InolahAutofillService is asked to fill a real activity's view structure, and
 * AutofillAuthActivity is run from the PendingIntent the service created. fill builds the request
 * and returns what the service answered. authenticate must follow a fill, so that the newest
 * PendingIntent is the service's. Together they check that a matching login is released only after
 * the biometric, and cover the cases where nothing should be offered.
 */
package com.midanix.inolah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ICancellationSignal;
import android.provider.Settings;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.text.InputType;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AutofillTest {
  /** Another app's login screen: a user and a password field, on a page of login.example.com. */
  public static class Login extends Activity {
    /**
     * With the "blank" extra the form is shown with no fields at all, which gives a structure with
     * nothing to fill.
     */
    @Override
    protected void onCreate(Bundle s) {
      super.onCreate(s);
      LinearLayout form = new LinearLayout(this) {
        @Override
        public void onProvideAutofillStructure(ViewStructure structure, int flags) {
          super.onProvideAutofillStructure(structure, flags);
          // Makes the form report a web page on login.example.com, as a browser would, so stored
          // hosts are matched against that domain.
          structure.setWebDomain("https://login.example.com/signin");
        }
      };
      // Marks the layout itself for autofill so that its node, which carries the web domain, is
      // kept in the structure.
      form.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
      EditText user = new EditText(this);
      user.setAutofillHints("username");
      user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
      if (getIntent().getBooleanExtra("blank", false)) {
        setContentView(form);
        return;
      }
      form.addView(user);
      EditText pass = new EditText(this);
      pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      form.addView(pass);
      setContentView(form);
    }
  }

  /** Asks the service to fill the login screen from the given package; returns its response. */
  private static FillResponse fill(String pkg, boolean blank) throws Exception {
    Activity login = Robolectric.buildActivity(Login.class, new Intent().putExtra("blank", blank)).setup().get();
    AssistStructure structure = new AssistStructure(login, true, 0);
    // Sets by reflection the component the request appears to come from. Passing the app's own
    // package lets a test check that the app does not fill itself.
    ReflectionHelpers.setField(structure, "mActivityComponent", new ComponentName(pkg, pkg + ".Login"));
    // A request with id 1 and a single fill context aimed at the root view; the remaining
    // arguments are left empty.
    FillRequest req = new FillRequest(1, new ArrayList<>(Collections.singletonList(new FillContext(1, structure,
      structure.getWindowNodeAt(0).getRootViewNode().getAutofillId()))), new ArrayList<>(), null, 0, null, null);
    // onSuccess with a null response still adds an entry, so fill returns null for "nothing to
    // offer". If onFailure is called instead, got stays empty and get(0) throws, which fails the
    // test.
    List<FillResponse> got = new ArrayList<>();
    Robolectric.setupService(InolahAutofillService.class).onFillRequest(req, new CancellationSignal(),
      new FillCallback(new IFillCallback.Stub() {
        @Override public void onCancellable(ICancellationSignal c) {}
        @Override public void onSuccess(FillResponse r) { got.add(r); }
        @Override public void onFailure(int id, CharSequence m) {}
      }, 1));
    return got.get(0);
  }

  /** Starts AutofillAuthActivity from the service's authentication intent and passes the biometric. */
  private static Activity authenticate() {
    // The newest created PendingIntent is taken as the one the service just built for
    // authentication.
    List<PendingIntent> created = ReflectionHelpers.getStaticField(ShadowPendingIntent.class, "createdIntents");
    Intent auth = shadowOf(created.get(created.size() - 1)).getSavedIntent();
    Activity activity = Robolectric.buildActivity(AutofillAuthActivity.class, auth).setup().get();
    // Idling first lets the activity show its biometric prompt before success is simulated; idling
    // again afterwards lets the result be set.
    Page.idle();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    Page.idle();
    return activity;
  }

  @Test
  public void storedLoginsFillAfterTheBiometric() throws Exception {
    Page page = Page.start();
    String logins = "[{\"h\":\"https://example.com\",\"u\":\"ana\",\"p\":\"pw1\",\"t\":\"Ex\"},"
      + "{\"h\":\"other.org\",\"u\":\"bob\",\"p\":\"pw2\",\"t\":\"Other\"}]";
    page.call("InolahAutofill", "store", new JSONObject().put("data", logins).toString());
    assertEquals(true, ((JSONObject) Page.result(page.call("InolahAutofill", "status", "{}"))).getBoolean("kept"));

    FillResponse response = fill("com.example.browser", false);
    // There is one authentication id per field, and the two are distinct.
    assertEquals(2, response.getAuthenticationIds().length);
    assertNotEquals(response.getAuthenticationIds()[0], response.getAuthenticationIds()[1]);
    Activity activity = authenticate();
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    FillResponse filled = shadowOf(activity).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
    // Only the example.com login comes back: the test expects it to match the login.example.com
    // page, while other.org does not.
    assertEquals(1, filled.getDatasets().size());
    Dataset d = filled.getDatasets().get(0);
    assertEquals("ana", d.getFieldValues().get(0).getTextValue().toString());
    assertEquals("pw1", d.getFieldValues().get(1).getTextValue().toString());
  }

  @Test
  public void badInputEmptyStoreOwnAppNoMatchClearAndSettings() throws Exception {
    Page page = Page.start();
    // A JSON object instead of an array is refused, and with nothing stored the service offers
    // nothing.
    assertEquals("bad input", Page.result(page.call("InolahAutofill", "store", "{\"data\":\"{}\"}")));
    assertNull(fill("com.example.browser", false));
    // Stores a single other.org login with no password.
    page.call("InolahAutofill", "store", "{\"data\":\"[{\\\"h\\\":\\\"other.org\\\",\\\"u\\\":\\\"bob\\\"}]\"}");
    assertNull(fill("com.example.browser", true));
    assertNull(fill("com.midanix.inolah", false));
    // Only the PendingIntent matters here. Since no stored login matches the page, the test
    // expects authentication to end cancelled.
    fill("com.example.browser", false);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(authenticate()).getResultCode());
    page.call("InolahAutofill", "clear", "{}");
    assertEquals(false, ((JSONObject) Page.result(page.call("InolahAutofill", "status", "{}"))).getBoolean("kept"));
    page.call("InolahAutofill", "settings", "{}");
    // Asks the system to make this package the autofill service.
    Intent settings = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, settings.getAction());
    assertEquals("package:com.midanix.inolah", settings.getDataString());
  }
}
