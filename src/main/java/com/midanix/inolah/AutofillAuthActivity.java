/*
 * Shows a biometric or device-credential prompt and, only after it succeeds, builds the autofill
 * datasets that the service held back. The service launches it with the target field ids, the
 * page's web domain and the app's package as extras. fill then decrypts the stored JSON array
 * through AutofillStore, keeps the entries whose "h" host matches, and returns them to the
 * framework as the authentication result. Any cancel, prompt error, empty match or parse failure
 * ends with RESULT_CANCELED.
 */
package com.midanix.inolah;

import android.content.Intent;
import android.os.Bundle;
import android.service.autofill.Dataset;
import android.service.autofill.FillResponse;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutofillAuthActivity extends AppCompatActivity {
  private static String host(String u) {
    if (u == null) return "";
    return u.trim().toLowerCase(Locale.ROOT).replaceFirst("^[a-z]+://", "").replaceFirst("[/:?#].*$", "").replaceFirst("^www\\.", "");
  }

  /**
   * Matches equal hosts, or one host being a dot-separated subdomain of the other, in either
   * direction: "login.example.com" matches "example.com", but "notexample.com" does not. An empty
   * side never matches.
   */
  private static boolean same(String a, String b) {
    return !a.isEmpty() && !b.isEmpty() && (a.equals(b) || a.endsWith("." + b) || b.endsWith("." + a));
  }

  @Override
  protected void onCreate(Bundle s) {
    super.onCreate(s);
    // Device credential is allowed as well, which is why no negative button text is set; androidx
    // rejects one in that case.
    BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
      .setTitle("INOLAH Guard")
      .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
      .build();
    new BiometricPrompt(this, ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {
      @Override
      public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { fill(); }

      @Override
      public void onAuthenticationError(int code, CharSequence msg) {
        setResult(RESULT_CANCELED);
        finish();
      }
    }).authenticate(info);
  }

  private void fill() {
    Intent in = getIntent();
    AutofillId user = in.getParcelableExtra("user");
    AutofillId pass = in.getParcelableExtra("pass");
    String domain = host(in.getStringExtra("domain"));
    String pkg = in.getStringExtra("pkg") == null ? "" : in.getStringExtra("pkg");
    try {
      JSONArray arr = new JSONArray(AutofillStore.read(this));
      FillResponse.Builder response = new FillResponse.Builder();
      int count = 0;
      // At most 8 matching entries are offered; later ones are skipped.
      for (int i = 0; i < arr.length() && count < 8; i++) {
        JSONObject item = arr.getJSONObject(i);
        String h = host(item.optString("h"));
        // With a web domain, hosts are compared by same. Without one (a native app), the entry's
        // host must equal the package name exactly, and the entry's "h" must be non-empty.
        boolean allowed = domain.isEmpty() ? !h.isEmpty() && h.equals(pkg) : same(h, domain);
        if (!allowed) continue;
        RemoteViews view = new RemoteViews(getPackageName(), android.R.layout.simple_list_item_1);
        // The row shows the username, or the "t" field when the username is empty.
        view.setTextViewText(android.R.id.text1, item.optString("u").isEmpty() ? item.optString("t") : item.optString("u"));
        Dataset.Builder dataset = new Dataset.Builder(view);
        if (user != null) dataset.setValue(user, AutofillValue.forText(item.optString("u")));
        if (pass != null) dataset.setValue(pass, AutofillValue.forText(item.optString("p")));
        response.addDataset(dataset.build());
        count++;
      }
      if (count == 0) {
        setResult(RESULT_CANCELED);
        finish();
        return;
      }
      setResult(RESULT_OK, new Intent().putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, response.build()));
    } catch (Exception e) {
      setResult(RESULT_CANCELED);
    }
    // Reached after success and after an exception; the count == 0 path finishes on its own and
    // returns.
    finish();
  }
}
