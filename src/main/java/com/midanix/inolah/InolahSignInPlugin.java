/*
 * Gets a Google ID token through Android's Credential Manager and returns it to the web layer. The
 * web client ID comes from the plugin config and counts only when it ends with the
 * googleusercontent suffix; otherwise status reports google false and signIn rejects with
 * "not_configured". signIn checks the caller's nonce, builds a Sign in with Google option bound to
 * it, and resolves with the token string or rejects with "cancelled" or "failed". Credential
 * Manager delivers both outcomes on the main-thread executor passed in.
 */
package com.midanix.inolah;

import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.regex.Pattern;

// Google ID token sign-in via Credential Manager, using the configured
// googleWebClientId and the caller's nonce. Apple is not offered on Android.
@CapacitorPlugin(name = "InolahSignIn")
public class InolahSignInPlugin extends Plugin {
    /**
     * Accepts 16 to 128 characters of letters, digits, underscore and hyphen; a 15-character
     * nonce, or one containing "+" or "=", is rejected.
     */
    private static final Pattern NONCE =
        Pattern.compile("^[A-Za-z0-9_-]{16,128}$");

    /**
     * Trims the configured value and maps null to ""; a value without the required suffix also
     * becomes "", which every caller treats as not configured.
     */
    private String webId() {
        String id = getConfig().getString("googleWebClientId", "");
        id = id == null ? "" : id.trim();
        return id.endsWith(".apps.googleusercontent.com") ? id : "";
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("apple", false); // not available on Android
        ret.put("google", !webId().isEmpty());
        call.resolve(ret);
    }

    @PluginMethod
    public void signIn(PluginCall call) {
        String provider = call.getString("provider", "");
        String nonce = call.getString("nonce", "");
        // The nonce is checked before the provider, so a bad nonce reports "failed" even when
        // Google is not configured.
        if (nonce == null || !NONCE.matcher(nonce).matches()) {
            call.reject("failed", "failed");
            return;
        }
        // Any provider other than "google", including "apple" or an empty value, rejects with
        // "not_configured".
        if (!"google".equals(provider) || webId().isEmpty()) {
            call.reject("not_configured", "not_configured");
            return;
        }
        GetSignInWithGoogleOption option =
            new GetSignInWithGoogleOption.Builder(webId())
                .setNonce(nonce)
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build();
        // The activity hosts the account picker; the CancellationSignal is never triggered here,
        // and callbacks arrive on the main-thread executor.
        CredentialManager.create(getContext()).getCredentialAsync(
            getActivity(),
            request,
            new CancellationSignal(),
            ContextCompat.getMainExecutor(getContext()),
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onResult(GetCredentialResponse response) {
                    Credential credential = response.getCredential();
                    // Only a custom credential of the Google ID token type is accepted; any other
                    // credential falls through to the "failed" rejection below.
                    if (credential instanceof CustomCredential
                        && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                        try {
                            GoogleIdTokenCredential token =
                                GoogleIdTokenCredential.createFrom(credential.getData());
                            JSObject ret = new JSObject();
                            ret.put("idToken", token.getIdToken());
                            call.resolve(ret);
                            return;
                        } catch (Exception ignored) {
                            // malformed credential → failed
                        }
                    }
                    call.reject("failed", "failed");
                }

                @Override
                public void onError(GetCredentialException e) {
                    // Only user cancellation gets its own code; every other credential error is
                    // reported as "failed".
                    boolean cancelled = e instanceof GetCredentialCancellationException;
                    call.reject(
                        cancelled ? "cancelled" : "failed",
                        cancelled ? "cancelled" : "failed");
                }
            }
        );
    }
}
