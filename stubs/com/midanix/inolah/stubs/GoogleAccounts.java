/*
 * Answers a Sign in with Google request with an ID token for the first com.google account on the
 * device, sent only when choose() runs; dismiss() or cancelling the signal fails it as cancelled.
 */
package com.midanix.inolah.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.ClearCredentialUnsupportedException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Stand-in for the Google account sign-in service: a Credential Manager provider that answers a
 * GetSignInWithGoogleOption with an ID token for the Google account on the device (AccountManager,
 * type com.google), built from the request (client id as audience, nonce, account). The token is
 * unsigned. Like the account chooser, a request waits until the user picks (choose) or dismisses
 * it (dismiss); with no account it fails at once.
 */
public final class GoogleAccounts implements CredentialProvider {
  private static Runnable chosen;
  private static Runnable dismissed;
  private final Context context;

  public GoogleAccounts(Context context) {
    this.context = context;
  }

  public static void choose() {
    chosen.run();
  }

  public static void dismiss() {
    dismissed.run();
  }

  @Override
  public boolean isAvailableOnDevice() {
    return true;
  }

  @Override
  public void onGetCredential(Context ctx, GetCredentialRequest request, CancellationSignal cancel, Executor executor,
      CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
    Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
    GetSignInWithGoogleOption google = null;
    for (CredentialOption o : request.getCredentialOptions())
      if (o instanceof GetSignInWithGoogleOption) google = (GetSignInWithGoogleOption) o;
    if (accounts.length == 0 || google == null) {
      executor.execute(() -> callback.onError(new NoCredentialException()));
      return;
    }
    GetSignInWithGoogleOption option = google;
    dismissed = () -> executor.execute(() -> callback.onError(new GetCredentialCancellationException()));
    cancel.setOnCancelListener(dismissed::run);
    chosen = () -> {
      try {
        // Real Google ID tokens carry an RS256 signature, but this one has alg none and an empty
        // signature part, so any check against Google's keys rejects it.
        String token = part(new JSONObject().put("alg", "none").put("typ", "JWT")) + "."
          + part(new JSONObject().put("iss", "https://accounts.google.com").put("aud", option.getServerClientId())
            .put("sub", accounts[0].name).put("email", accounts[0].name).put("nonce", option.getNonce())
            .put("iat", System.currentTimeMillis() / 1000)) + ".";
        GoogleIdTokenCredential c = new GoogleIdTokenCredential.Builder().setId(accounts[0].name).setIdToken(token).build();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(c)));
      } catch (Exception e) {
        executor.execute(() -> callback.onError(new NoCredentialException()));
      }
    };
  }

  private static String part(JSONObject json) {
    return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
      Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  @Override
  public void onCreateCredential(Context ctx, CreateCredentialRequest request, CancellationSignal cancel, Executor executor,
      CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
    executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException()));
  }

  @Override
  public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancel, Executor executor,
      CredentialManagerCallback<Void, ClearCredentialException> callback) {
    executor.execute(() -> callback.onError(new ClearCredentialUnsupportedException()));
  }
}
