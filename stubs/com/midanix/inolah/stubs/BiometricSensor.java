package com.midanix.inolah.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Stand-in for the sensor's part that Robolectric's BiometricPrompt lacks: a successful
 * authentication hands back the CryptoObject the prompt was given, as the device does.
 */
@Implements(BiometricPrompt.class)
public final class BiometricSensor extends ShadowBiometricPrompt {
  @Implementation
  @Override
  protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
      BiometricPrompt.AuthenticationCallback callback) {
    super.authenticate(crypto, cancel, executor, new BiometricPrompt.AuthenticationCallback() {
      @Override
      public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        // Keeps the authentication type the shadow reported and puts the prompt's CryptoObject in
        // the result.
        callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(crypto, result.getAuthenticationType()));
      }

      @Override
      public void onAuthenticationError(int code, CharSequence message) {
        callback.onAuthenticationError(code, message);
      }

      @Override
      public void onAuthenticationFailed() {
        callback.onAuthenticationFailed();
      }
    });
  }
}
