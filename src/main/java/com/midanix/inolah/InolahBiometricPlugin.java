/*
 * Provides two 32-byte secrets to the web layer. The biometric secret is random and is encrypted
 * at enrol with a keystore key that needs a strong biometric for every use; it is stored as base64
 * "iv" and "ct" in the "inolah_bio" preferences, and enrol and unlock return it only from inside a
 * successful prompt. Enrolling a new biometric invalidates that key, after which unlock reports
 * "gone". The device secret is sealed the same way with a key that needs no authentication, so
 * deviceKey returns it without a prompt.
 */
package com.midanix.inolah;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "InolahBiometric")
public class InolahBiometricPlugin extends Plugin {
  private static final String PREFS = "inolah_bio";
  private static final String ALIAS = "inolah_bio_v1";
  private static final String DEV_PREFS = "inolah_guard_device";
  private static final String DEV_ALIAS = "inolah_guard_device_v1";
  private static final int STRONG = BiometricManager.Authenticators.BIOMETRIC_STRONG;

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Both values are needed; if either is missing, the user counts as not enrolled.
   */
  private boolean enrolled() {
    return prefs().contains("ct") && prefs().contains("iv");
  }

  /**
   * Fingerprint hardware wins over face when both are present; face detection needs Android Q or
   * later.
   */
  private String kind() {
    PackageManager pm = getContext().getPackageManager();
    if (pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) return "print";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        && pm.hasSystemFeature(PackageManager.FEATURE_FACE)) return "face";
    return "none";
  }

  @PluginMethod
  public void status(PluginCall call) {
    int can = BiometricManager.from(getContext()).canAuthenticate(STRONG);
    JSObject ret = new JSObject();
    ret.put("available", can == BiometricManager.BIOMETRIC_SUCCESS);
    ret.put("kind", kind());
    ret.put("enrolled", enrolled());
    // Anything other than success or "no biometric enrolled" is reported as "unavailable".
    ret.put("reason", can == BiometricManager.BIOMETRIC_SUCCESS ? "" :
      (can == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ? "not_enrolled" : "unavailable"));
    call.resolve(ret);
  }

  /**
   * Any old key under the alias is deleted first, so earlier ciphertext can no longer be
   * decrypted.
   */
  private SecretKey newKey() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS);
    KeyGenParameterSpec.Builder b =
      new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setUserAuthenticationRequired(true)
        .setInvalidatedByBiometricEnrollment(true);
    // A timeout of 0 on R and later, or -1 before it, means each cipher operation needs its own
    // authentication through a CryptoObject.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
      b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    else b.setUserAuthenticationValidityDurationSeconds(-1);
    KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    g.init(b.build());
    return g.generateKey();
  }

  private SecretKey key() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    // Returns null when no key exists under the alias.
    return (SecretKey) ks.getKey(ALIAS, null);
  }

  /**
   * Drops both stored values and the key, so enrolled() and key() agree afterwards.
   */
  private void forget() {
    prefs().edit().clear().apply();
    try {
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS);
    } catch (Exception ignored) {}
  }

  /**
   * Receives the cipher unlocked by a successful prompt; the plugin call is resolved or rejected
   * inside it.
   */
  interface Done { void ok(Cipher c); }

  private void prompt(PluginCall call, Cipher cipher, Done done) {
    String reason = call.getString("reason", "INOLAH");
    String neg = call.getString("cancel", "Code INOLAH");
    // BiometricPrompt is created and shown on the main thread.
    getActivity().runOnUiThread(() -> {
      AppCompatActivity act = getActivity();
      BiometricPrompt prompt = new BiometricPrompt(act, ContextCompat.getMainExecutor(act),
        new BiometricPrompt.AuthenticationCallback() {
          @Override
          public void onAuthenticationError(int code, CharSequence msg) {
            // User or system cancellation maps to "cancelled", missing hardware or biometrics to
            // "unavailable", and any other error to "failed"; the call is rejected with that code.
            String r = (code == BiometricPrompt.ERROR_USER_CANCELED
              || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON
              || code == BiometricPrompt.ERROR_CANCELED) ? "cancelled" :
              (code == BiometricPrompt.ERROR_NO_BIOMETRICS
              || code == BiometricPrompt.ERROR_HW_NOT_PRESENT
              || code == BiometricPrompt.ERROR_HW_UNAVAILABLE) ? "unavailable" : "failed";
            call.reject(r, r);
          }

          @Override
          public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult res) {
            // A success without a CryptoObject cipher is treated as a failure, since only the
            // prompt-authorized cipher can use this key.
            Cipher c = res.getCryptoObject() == null ? null : res.getCryptoObject().getCipher();
            if (c == null) { call.reject("failed", "failed"); return; }
            done.ok(c);
          }
        });
      // Only strong biometrics are allowed, so androidx requires negative button text, which comes
      // from the caller's "cancel" option. Confirmation is skipped for passive biometrics.
      prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
        .setTitle("INOLAH")
        .setSubtitle(reason)
        .setNegativeButtonText(neg)
        .setAllowedAuthenticators(STRONG)
        .setConfirmationRequired(false)
        .build(), new BiometricPrompt.CryptoObject(cipher));
    });
  }

  @PluginMethod
  public void enrol(PluginCall call) {
    if (BiometricManager.from(getContext())
        .canAuthenticate(STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
      call.reject("unavailable", "unavailable"); return;
    }
    Cipher cipher;
    try {
      // Clears any previous enrolment before the new key is made.
      forget();
      cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, newKey());
    } catch (Exception e) {
      // A failed key setup leaves no half-written state behind.
      forget();
      call.reject("unavailable", "unavailable");
      return;
    }
    prompt(call, cipher, c -> {
      byte[] secret = new byte[32];
      new SecureRandom().nextBytes(secret);
      try {
        // The IV is read from the unlocked cipher after encryption, because GCM chose it at init.
        byte[] ct = c.doFinal(secret);
        prefs().edit()
          .putString("iv", Base64.encodeToString(c.getIV(), Base64.NO_WRAP))
          .putString("ct", Base64.encodeToString(ct, Base64.NO_WRAP))
          .apply();
        JSObject ret = new JSObject();
        ret.put("secret", Base64.encodeToString(secret, Base64.NO_WRAP));
        call.resolve(ret);
      } catch (Exception e) {
        forget();
        call.reject("failed", "failed");
      } finally {
        // The raw bytes are zeroed once encoded, on both the success and failure paths.
        Arrays.fill(secret, (byte) 0);
      }
    });
  }

  @PluginMethod
  public void unlock(PluginCall call) {
    if (!enrolled()) { call.reject("gone", "gone"); return; }
    // The "" defaults are never used, because enrolled() has just checked both keys.
    byte[] iv = Base64.decode(prefs().getString("iv", ""), Base64.NO_WRAP);
    byte[] ct = Base64.decode(prefs().getString("ct", ""), Base64.NO_WRAP);
    Cipher cipher;
    try {
      SecretKey k = key();
      if (k == null) { forget(); call.reject("gone", "gone"); return; }
      cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, iv));
    } catch (KeyPermanentlyInvalidatedException e) {
      forget();
      call.reject("gone", "gone");
      return;
    } catch (Exception e) {
      // Other keystore failures keep the enrolment, so a later unlock can retry.
      call.reject("unavailable", "unavailable");
      return;
    }
    prompt(call, cipher, c -> {
      byte[] secret = null;
      try {
        secret = c.doFinal(ct);
        // A plaintext of any other length is rejected instead of returned.
        if (secret.length != 32) { call.reject("failed", "failed"); return; }
        JSObject ret = new JSObject();
        ret.put("secret", Base64.encodeToString(secret, Base64.NO_WRAP));
        call.resolve(ret);
      } catch (Exception e) {
        call.reject("failed", "failed");
      } finally {
        if (secret != null) Arrays.fill(secret, (byte) 0);
      }
    });
  }

  @PluginMethod
  public void remove(PluginCall call) {
    forget();
    call.resolve();
  }

  /**
   * Unlike newKey, this key is reused when present and carries no authentication requirement.
   */
  private SecretKey devSealKey() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (ks.containsAlias(DEV_ALIAS)) return (SecretKey) ks.getKey(DEV_ALIAS, null);
    KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    g.init(new KeyGenParameterSpec.Builder(DEV_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build());
    return g.generateKey();
  }

  @PluginMethod
  public void deviceKey(PluginCall call) {
    try {
      SharedPreferences dp = getContext().getSharedPreferences(DEV_PREFS, Context.MODE_PRIVATE);
      SecretKey k = devSealKey();
      String iv = dp.getString("iv", null), ct = dp.getString("ct", null);
      // Both stored values must exist before reuse is attempted.
      if (iv != null && ct != null) {
        try {
          Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
          c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
          byte[] secret = c.doFinal(Base64.decode(ct, Base64.NO_WRAP));
          // A decrypted value of the wrong length also falls through to regeneration.
          if (secret.length == 32) {
            JSObject ret = new JSObject();
            ret.put("key", Base64.encodeToString(secret, Base64.NO_WRAP));
            Arrays.fill(secret, (byte) 0);
            call.resolve(ret);
            return;
          }
        } catch (Exception ignored) {
          // Stored key unreadable: regenerate below.
        }
      }
      // Reached on first use, or when the stored secret cannot be recovered. A new random secret
      // replaces the stored one, so callers then receive a different key than before.
      byte[] secret = new byte[32];
      new SecureRandom().nextBytes(secret);
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.ENCRYPT_MODE, k);
      byte[] ct2 = c.doFinal(secret);
      dp.edit()
        .putString("iv", Base64.encodeToString(c.getIV(), Base64.NO_WRAP))
        .putString("ct", Base64.encodeToString(ct2, Base64.NO_WRAP))
        .apply();
      JSObject ret = new JSObject();
      ret.put("key", Base64.encodeToString(secret, Base64.NO_WRAP));
      Arrays.fill(secret, (byte) 0);
      call.resolve(ret);
    } catch (Exception e) {
      call.reject("failed", "failed");
    }
  }

  @PluginMethod
  public void deviceKeyRemove(PluginCall call) {
    try {
      // Clears the stored secret before the key; errors are ignored and the call always resolves.
      getContext().getSharedPreferences(DEV_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      if (ks.containsAlias(DEV_ALIAS)) ks.deleteEntry(DEV_ALIAS);
    } catch (Exception ignored) {}
    call.resolve();
  }
}
