/*
 * Encrypts and decrypts text with AES in CBC mode under a key taken from a seed string. encrypt
 * prepends a fresh random 16-byte IV to the cipher text and Base64-encodes the whole without line
 * breaks; decrypt reverses this, so it accepts only that layout and the same seed. Both return
 * null on any failure.
 */
package com.calvitix.avachat.components.utils;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES with a key derived from the seed; the random IV is written before the cipher text, all in one Base64 line.
public class SimpleCrypto {
    private static final String kTransformation = "AES/CBC/PKCS5Padding";

    public static String encrypt(String seed, String cleartext) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(kTransformation);
            cipher.init(Cipher.ENCRYPT_MODE, keyFromSeed(seed), new IvParameterSpec(iv));
            // PKCS5 padding rounds up to a whole 16-byte block; for example, 5 bytes of UTF-8
            // become 16, so with the IV the result is 32 bytes, or 44 Base64 characters.
            byte[] encrypted = cipher.doFinal(cleartext.getBytes("UTF-8"));
            byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            // Each call draws a new IV, so the same text under the same seed gives a different
            // result every time.
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.d("avachat", "cannot encrypt: " + e.toString());
            return null;
        }
    }

    public static String decrypt(String seed, String encrypted) {
        try {
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(kTransformation);
            // The first 16 bytes are the IV and the rest is the cipher text; input shorter than 16
            // bytes, a wrong seed or broken padding ends in the catch.
            cipher.init(Cipher.DECRYPT_MODE, keyFromSeed(seed), new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
        } catch (Exception e) {
            Log.d("avachat", "cannot decrypt: " + e.toString());
            return null;
        }
    }

    private static SecretKeySpec keyFromSeed(String seed) throws Exception {
        // Only the first 16 bytes of the SHA-256 digest are used, giving an AES-128 key that is
        // the same for the same seed.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
