/*
 * Keeps the autofill entries as one AES-GCM encrypted file in app storage, using an Android
 * keystore key that is created on first use. save writes a one-byte IV length, then the IV, then
 * the ciphertext with its tag. read splits the file the same way and returns the JSON text, or
 * "[]" when nothing has been saved. The key carries no user-authentication requirement, so reading
 * needs no prompt.
 */
package com.midanix.inolah;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class AutofillStore {
  private static final String ALIAS = "inolah_autofill_v1";

  private static File file(Context c) {
    return new File(c.getFilesDir(), "autofill.bin");
  }

  private static SecretKey key() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    // Reuses the existing key so earlier files stay readable; a new key would make them fail the
    // GCM tag check.
    if (ks.containsAlias(ALIAS)) return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
    KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    g.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .build());
    return g.generateKey();
  }

  static void save(Context c, String json) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    // No IV is passed to init, so the cipher picks a fresh one, and it must be stored to decrypt
    // later.
    byte[] iv = cipher.getIV();
    byte[] data = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
    // Replaces any previous file entirely.
    try (FileOutputStream out = new FileOutputStream(file(c))) {
      out.write(iv.length);
      out.write(iv);
      out.write(data);
    }
  }

  static String read(Context c) throws Exception {
    File f = file(c);
    if (!f.exists()) return "[]";
    byte[] blob = Files.readAllBytes(f.toPath());
    // The first byte holds the IV length written by save; the IV starts at offset 1 and the
    // ciphertext follows it.
    int ivLen = blob[0];
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, blob, 1, ivLen));
    return new String(cipher.doFinal(blob, 1 + ivLen, blob.length - 1 - ivLen), StandardCharsets.UTF_8);
  }

  static void clear(Context c) {
    File f = file(c);
    // The result of delete is ignored.
    if (f.exists()) f.delete();
  }

  static boolean has(Context c) {
    // Checks existence only, not whether the file decrypts.
    return file(c).exists();
  }
}
