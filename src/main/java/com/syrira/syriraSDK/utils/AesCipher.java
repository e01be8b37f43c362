/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, using a 16-character key
 * whose bytes also form the IV. Plaintext is encoded as UTF-8, and ciphertext is carried as Base64
 * without line breaks. Each encrypt or decrypt call first runs buildKeySpec, which sets the iv
 * field that the same call then reads, so that order must be kept.
 */
package com.syrira.syriraSDK.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
  private final String transformation = "AES/CBC/PKCS7Padding";

  private final String charsetName = "UTF-8";

  private String key;
  private byte[] iv;

  public AesCipher(final String key) {
    if (key.length() == 16)
      this.key = key;
    // The key is forced to exactly 16 characters: a longer key is cut after its 16th character,
    // and a shorter one is padded with '0'. For example, "abc" becomes "abc" followed by thirteen
    // '0' characters.
    String str = "";
    for (int i = 0; i < 16; ++i) {
      try {
        str += String.valueOf(key.charAt(i));
      } catch (final StringIndexOutOfBoundsException e) {
        str += "0";
      }
    }
    this.key = str;
  }

  public final String encrypt(final String plainText) {
    // Stays null if any encoding or cipher step throws, so null is the failure result.
    String encryptedText = null;
    try {
      final SecretKeySpec key = buildKeySpec();
      final byte[] iv = this.iv;

      final byte[] plainTextBytes = plainText.getBytes(charsetName);
      final Cipher cipher = Cipher.getInstance(transformation);
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
      final byte[] encryptedTextBytes = cipher.doFinal(plainTextBytes);
      encryptedText = Base64.encodeToString(encryptedTextBytes, Base64.NO_WRAP);
    } catch (final GeneralSecurityException | UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return encryptedText;
  }

  public final String decrypt(final String encryptedText) {
    if (encryptedText == null)
      return null;
    // Starts as the input, so a failed Base64 decode or decryption returns the ciphertext
    // unchanged rather than null.
    String decryptedText = encryptedText;
    try {
      final SecretKeySpec key = buildKeySpec();
      final byte[] encryptedTextBytes = Base64.decode(encryptedText, Base64.NO_WRAP);
      final byte[] iv = this.iv;

      final Cipher cipher = Cipher.getInstance(transformation);
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
      final byte[] plainTextBytes = cipher.doFinal(encryptedTextBytes);
      decryptedText = new String(plainTextBytes, charsetName);
    } catch (final Exception e) {
    }
    return decryptedText;
  }

  // The key bytes also serve as the IV
  private SecretKeySpec buildKeySpec() {
    iv = key.getBytes();
    return new SecretKeySpec(iv, "AES-128-cbc");
  }
}
