/*
 * The @Before step marks the system credential service unavailable and adds a service of the app
 * whose CREDENTIAL_PROVIDER_KEY meta-data names GoogleAccounts, then starts the Page, so
 * androidx.credentials takes its provider from that meta-data. signIn sends the call, idles so the
 * request can reach the provider, runs the given user action and only then waits for the answer.
 */
package com.midanix.inolah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Base64;

import com.midanix.inolah.stubs.GoogleAccounts;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
  /**
   * 22 characters from letters, digits, '_' and '-'; it must come back as the token's nonce claim.
   */
  private static final String NONCE = "abcdefghij0123456789_-";
  private Page page;

  /** A device without the system credential service, with the stand-in's provider meta-data on a service of the app. */
  @Before
  public void start() {
    ServiceInfo provider = new ServiceInfo();
    provider.packageName = RuntimeEnvironment.getApplication().getPackageName();
    provider.name = GoogleAccounts.class.getName();
    provider.metaData = new Bundle();
    provider.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleAccounts.class.getName());
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateService(provider);
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
    page = Page.start();
  }

  private Object signIn(String options, Runnable user) throws Exception {
    String id = page.send("InolahSignIn", "signIn", options);
    // Twenty idle passes run before the user action, with no check that the request has arrived.
    for (int i = 0; i < 20; i++) Page.idle();
    if (user != null) user.run();
    return Page.result(page.answer(id));
  }

  @Test
  public void signInReturnsAnIdTokenForTheDeviceAccount() throws Exception {
    // Without a device account a google sign-in gives failed, as the second test shows.
    shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ana@example.com", "com.google"));
    assertEquals("{\"apple\":false,\"google\":true}", Page.result(page.call("InolahSignIn", "status", "{}")).toString());
    String token = ((JSONObject) signIn("{\"provider\":\"google\",\"nonce\":\"" + NONCE + "\"}", GoogleAccounts::choose)).getString("idToken");
    // Takes the JWT payload, the second dot-separated part, as URL-safe Base64; the signature is
    // not checked.
    JSONObject claims = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE)));
    assertEquals(NONCE, claims.getString("nonce"));
    assertTrue(claims.getString("aud").endsWith(".apps.googleusercontent.com"));
    assertEquals("ana@example.com", claims.getString("email"));
  }

  @Test
  public void badNonceAppleNoAccountAndCancel() throws Exception {
    // Apple with a bad nonce gives failed while apple with a good one gives not_configured, so the
    // nonce is checked before the provider.
    assertEquals("failed", signIn("{\"provider\":\"apple\",\"nonce\":\"short\"}", null));
    assertEquals("failed", signIn("{\"provider\":\"google\",\"nonce\":\"" + NONCE.replace('a', '!') + "\"}", null));
    assertEquals("not_configured", signIn("{\"provider\":\"apple\",\"nonce\":\"" + NONCE + "\"}", null));
    // A good nonce but no account yet: failed.
    assertEquals("failed", signIn("{\"provider\":\"google\",\"nonce\":\"" + NONCE + "\"}", null));
    shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ana@example.com", "com.google"));
    assertEquals("cancelled", signIn("{\"provider\":\"google\",\"nonce\":\"" + NONCE + "\"}", GoogleAccounts::dismiss));
  }
}
