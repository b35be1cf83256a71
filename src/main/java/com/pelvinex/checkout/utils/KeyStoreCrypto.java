/*
 * Provides two kinds of encryption: RSA with a key pair held in the Android KeyStore, and AES with
 * Base64 keys supplied by the caller. encrypt reloads the keystore, deletes the entry under
 * keyAlias, generates a new pair, encrypts with its public key and returns Base64. decrypt reloads
 * the keystore, creates a pair only if none exists, and decrypts with the private key. Because
 * encrypt replaces the key on every call, only the latest RSA ciphertext can be decrypted. The RSA
 * path logs failures and returns null, while the AES methods throw to the caller.
 */
package com.pelvinex.checkout.utils;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public final class KeyStoreCrypto {

  /**
   * Assigned once in the static block. Every RSA operation uses this alias.
   */
  private static final String keyAlias;
  private static KeyStore keyStore = null;
  /**
   * Reassigned by each aesEncrypt and aesDecrypt call. The RSA methods use their own local Cipher
   * instead.
   */
  private static Cipher cipher;
  private static final String TAG = KeyStoreCrypto.class.getSimpleName();

  /**
   * Deleting the entry before generating a new pair means any earlier ciphertext from this method
   * can no longer be decrypted. Returns null if generation or encryption fails.
   */
  public static String encrypt(String data, Context context) {
    initKeyStore();
    if (keyStore != null) {
      try {
        keyStore.deleteEntry(keyAlias);
      } catch (KeyStoreException e) {
        e.printStackTrace();
      }
    }

    createKeyPair(keyAlias, context);
    final String encrypted = rsaEncrypt(keyAlias, data);
    return encrypted;
  }

  /**
   * If no entry exists yet, a new pair is created, and data encrypted under an older key then
   * fails to decrypt, giving null.
   */
  public static String decrypt(String data, Context context) {
    initKeyStore();
    createKeyPair(keyAlias, context);
    final String decrypted = rsaDecrypt(keyAlias, data);
    return decrypted;
  }

  /**
   * Loading with a null parameter initialises the keystore without an input stream or password.
   * Each call replaces the static keyStore reference.
   */
  private static void initKeyStore() {
    try {
      keyStore = KeyStore.getInstance(decode(121, lookupBytes[6], -lookupBytes[14]));
    } catch (KeyStoreException e) {
      e.printStackTrace();
    }

    try {
      keyStore.load(null);
    } catch (IOException e) {
      decode(86, lookupBytes[93], lookupBytes[93]);
    } catch (NoSuchAlgorithmException e) {
      decode(76, -lookupBytes[12], -lookupBytes[18]);
    } catch (CertificateException e) {
      decode(107, -lookupBytes[9], -lookupBytes[5]);
    }

  }

  /**
   * Returns null if the table-built transformation is unavailable. In the callers, init on that
   * null throws inside their try, so they log and return null.
   */
  private static Cipher createCipher() {
    Cipher result = null;
    try {
      result = Cipher
            .getInstance(decode(lookupBytes[84], -lookupBytes[9], -lookupBytes[9]));
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (NoSuchPaddingException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Generates a pair only when the alias is absent, so calling it repeatedly keeps the existing
   * key. API 23 and above use KeyGenParameterSpec with the encrypt and decrypt purposes. Older
   * versions use KeyPairGeneratorSpec with a subject, serial number 1 and a fixed validity window.
   */
  private static void createKeyPair(String keyAlias, Context context) {
    try {
      if (!keyStore.containsAlias(keyAlias)) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The certificate's validity ends one year after the moment of creation.
        end.add(Calendar.YEAR, 1);

        KeyPairGeneratorSpec kpgSpec;
        KeyPairGenerator kpg;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          kpg = KeyPairGenerator
                  .getInstance(decode(
                          -lookupBytes[91], -lookupBytes[14], -lookupBytes[9]), decode(
                          121, lookupBytes[6], -lookupBytes[14]));
          kpg.initialize(new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_DECRYPT
                  | KeyProperties.PURPOSE_ENCRYPT)
                  .setEncryptionPaddings(decode(
                          132, lookupBytes[84], -lookupBytes[132]))
                  .setBlockModes(decode(
                          lookupBytes[82], -lookupBytes[14], -lookupBytes[159]))
                  .build());
        } else {
          kpgSpec = new KeyPairGeneratorSpec.Builder(context)
                  .setAlias(keyAlias)
                  .setSubject(new X500Principal(decode(
                          lookupBytes[156] - 1, lookupBytes[156] - 1,
                          -lookupBytes[5])))
                  .setSerialNumber(BigInteger.ONE)
                  .setStartDate(start.getTime())
                  .setEndDate(end.getTime())
                  .build();
          kpg = KeyPairGenerator
                  .getInstance(decode(
                          -lookupBytes[91], -lookupBytes[14], -lookupBytes[9]), decode(
                          121, lookupBytes[6], -lookupBytes[14]));
          kpg.initialize(kpgSpec);
        }

        // The returned pair is not kept. The keystore provider stores it under the alias, and the
        // other methods read it back with getEntry.
        kpg.generateKeyPair();
      }
    } catch (Exception e) {
      Log.e(TAG, "Key pair generation failed: " + e.getClass().getName());
    }
  }

  /**
   * Encrypts with the public key from the stored certificate. getBytes uses the platform default
   * charset, and Base64.DEFAULT output contains line breaks.
   */
  private static String rsaEncrypt(String keyAlias, String data) {
    String result = null;
    try {
      KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore
              .getEntry(keyAlias, null);
      Cipher cipher = createCipher();
      cipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate()
              .getPublicKey());

      byte[] encryptedBytes = cipher.doFinal(data.getBytes());
      result = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);

    } catch (Exception e) {
      Log.e(TAG, "Encryption failed: " + e.getClass().getName());
    }
    return result;
  }

  /**
   * If the entry is missing or is not a PrivateKeyEntry, the cast or dereference throws inside the
   * try, and the method returns null.
   */
  private static String rsaDecrypt(String keyAlias, String data) {
    String result = null;
    try {
      KeyStore.Entry entry = keyStore
              .getEntry(keyAlias, null);
      Cipher cipher = createCipher();
      cipher.init(Cipher.DECRYPT_MODE,
              ((KeyStore.PrivateKeyEntry) entry).getPrivateKey());

      byte[] encrypted = Base64.decode(data, Base64.DEFAULT);
      byte[] unencrypted = cipher.doFinal(encrypted);
      result = new String(unencrypted);
      decode(lookupBytes[163], -lookupBytes[18], -lookupBytes[49]);
    } catch (Exception e) {
      Log.e(TAG, "Decryption failed: " + e.getClass().getName());
    }
    return result;
  }

  /**
   * Produces a 256-bit key, which is 32 bytes and 44 Base64 characters plus the newline that
   * Base64.DEFAULT adds, with randomness from SecureRandom.
   */
  public static String generateAesKey() throws NoSuchAlgorithmException {
    SecureRandom random = new SecureRandom();
    KeyGenerator generator = KeyGenerator
          .getInstance(decode(88, -lookupBytes[14],
                  -lookupBytes[14]));
    generator.init(256, random);
    SecretKey key = generator.generateKey();
    return Base64.encodeToString(key.getEncoded(),
            Base64.DEFAULT);
  }

  /**
   * The key size is whatever the Base64 text decodes to, for example 32 bytes from generateAesKey.
   * Exceptions propagate to the caller.
   */
  public static String aesEncrypt(byte[] decryptedMessageData, String aes128BitSecretKey)
          throws Exception {
    byte[] aesKeyBytes = Base64.decode(aes128BitSecretKey,
            Base64.DEFAULT);
    cipher = Cipher.getInstance(decode(
            151, -lookupBytes[9], -lookupBytes[14]));
    SecretKeySpec secret = new SecretKeySpec(aesKeyBytes, 0, aesKeyBytes.length,
            decode(88, -lookupBytes[14], -lookupBytes[14]));
    cipher.init(Cipher.ENCRYPT_MODE, secret);
    byte[] encryptedDataFieldValue = cipher.doFinal(decryptedMessageData);
    String encodedDataFieldValue = Base64
          .encodeToString(encryptedDataFieldValue, Base64.DEFAULT);
    return encodedDataFieldValue;
  }

  /**
   * Uses the same transformation and key handling as aesEncrypt. The plaintext is turned back into
   * a String with the default charset.
   */
  public static String aesDecrypt(String encryptedMessageData, String aes128BitSecretKey)
          throws Exception {
    cipher = Cipher.getInstance(decode(151, -lookupBytes[9],
            -lookupBytes[14]));
    byte[] aesKeyBytes = Base64.decode(aes128BitSecretKey,
            Base64.DEFAULT);
    byte[] encryptedData = Base64.decode(encryptedMessageData,
            Base64.DEFAULT);
    SecretKeySpec secret = new SecretKeySpec(aesKeyBytes, 0, aesKeyBytes.length,
            decode(88, -lookupBytes[14], -lookupBytes[14]));
    cipher.init(Cipher.DECRYPT_MODE, secret);
    byte[] decrypted = cipher.doFinal(encryptedData);
    return new String(decrypted);
  }

  private static final byte[] lookupBytes = new byte[] { 84, 36, -80, 8, -20, -30, 20, -38, -14, -15, 3, -49, -11, -8, -32, 14, -43, -33,
          -19, -16, -21, -21, -9, -11, -8, -32, 18, -47, -33, -19, -16, -21, -21, -9, -61, -6, -30, -13, -10, -11, 9, -42, -36, 22, -49, -11, -19, -3, -50, -29, -18, -5, -13, -19, -10, -14, -35,
          -1, 16, -67, 5, -18, -27, -20, -5, -22, -15, -20, -30, -22, -6, -67, 5, -18, -27, -20, -5, -22, -15, -49, 12, -50, 2, -21, 23, -59, -11, -24, -19, -7, -27, -4, -21, 24,
          -67, 5, -18, -27, -20, -5, -22, -15, -49, -14, -31, -23, -7, -20, -1, -15, 52, -68, -33, -35, -12, 68, -46, -29, -6, -30, -13, -10, -11, -11, -37, -11, -22, 2, -21, -7,
          -26, -11, -17, 2, 2, -38, -14, -15, 3, -49, -11, -8, -32, 18, -47, -33, -19, -16, -21, -21, -9, -17, 2, -14, -15, -27, 1, -38, -30, -28, -19, -12, -9, 53,
          -62, -35, -28, -8, 41, -4, -63, 2, -20, -61, -6, -30, -13, -10, -11, 52, -49, -68, -15, -4, -23, -19, -7, -27, -21 };

  // Rebuilds a string from the lookup table.
  private static String decode(
          int indexArg,
          int lengthArg,
          int valueArg) {
    byte[] table = lookupBytes;
    // Output length is 35 - lengthArg, and the first byte is 97 - valueArg. Each later byte is the
    // previous one minus table[index] minus 16, reading from 155 - indexArg upward, because index
    // is incremented before each write.
    int size = 35 - lengthArg;
    int index = 154 - indexArg;
    int pos = -1;
    int value = 97 - valueArg;
    byte[] out = new byte[size];
    int last = size - 1;
    while (true) {
      pos++;
      index++;
      out[pos] = (byte) value;
      if (pos == last) {
        return (new String(out, 0)).intern();
      }
      value = value - table[index] - 16;
    }
  }

  static {
    // Runs at class load, before any method can use the alias.
    keyAlias = decode(
            -lookupBytes[7], -lookupBytes[18],
            lookupBytes[156] - 1);
  }
}
