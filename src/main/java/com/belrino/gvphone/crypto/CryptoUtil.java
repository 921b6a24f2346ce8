/*
 * Encrypts and decrypts strings with AES under a key derived from a password and carries the
 * ciphertext as uppercase hex. encrypt runs generateAesKey, then aesEncrypt, then bytesToHex.
 * decrypt runs generateAesKey, then hexToBytes, then aesDecrypt. Text and password bytes use the
 * platform default charset, so both sides need the same charset to match.
 */
package com.belrino.gvphone.crypto;

import android.os.Build;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    public static String encrypt(String password, String clear)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] raw = generateAesKey(password.getBytes());
        byte[] encrypted = aesEncrypt(raw, clear.getBytes());
        return bytesToHex(encrypted);
    }

    /**
     * Null input gives an empty string. Each byte becomes two characters, so 3 bytes give 6
     * characters.
     */
    public static String bytesToHex(byte[] in) {
        final StringBuffer sb;
        if (in != null) {
            sb = new StringBuffer(in.length * 2);
            for (int n = 0; n < in.length; ++n) {
                byte b = in[n];
                appendHexPair(sb, b);
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Convert the byte to a 2 char hex notation and add it to the StringBuffer.
     */
    private static void appendHexPair(StringBuffer sb, byte b) {
        // For b = -1 (0xFF), the shift sign-extends, but masking with 0x0F gives 15, so both
        // halves append "F".
        char hexDigit = "0123456789ABCDEF".charAt((b >> 4) & 0x0F);
        sb.append(hexDigit);
        hexDigit = "0123456789ABCDEF".charAt(b & 0x0F);
        sb.append(hexDigit);
    }

    /**
     * An odd trailing character is ignored, so "7F0" gives one byte. A non-hex pair throws
     * NumberFormatException. "FF" parses to 255, and byteValue turns that into -1.
     */
    public static byte[] hexToBytes(String in) {
        final int len = in.length();
        final int outLen = len / 2;
        byte[] output = new byte[outLen];
        for (int i = 0; i < outLen; ++i) {
            int n = i * 2;
            String hexPair = in.substring(n, n + 2);
            Integer intVal = Integer.valueOf(hexPair, 16);
            output[i] = intVal.byteValue();
        }
        return output;
    }

    private static byte[] aesEncrypt(byte[] keyBytes, byte[] input)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        // The bare "AES" transformation uses the provider's default mode and padding. aesDecrypt
        // requests the same transformation so the two sides agree.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(input);
        return encrypted;
    }

    public static String decrypt(String password, String hex)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] key = generateAesKey(password.getBytes());
        byte[] encrypted = hexToBytes(hex);
        byte[] cleartext = aesDecrypt(key, encrypted);
        return new String(cleartext);
    }

    /**
     * Seeding before any output and drawing 128 bits from that SecureRandom turn the password into
     * the key. decrypt recovers the text only when this derivation yields the same key as it did
     * in encrypt.
     */
    private static byte[] generateAesKey(byte[] seed)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        final SecureRandom sr;
        // From API 17 it asks the provider named "Crypto" for the generator; if that provider is
        // absent, this throws NoSuchProviderException.
        if (Build.VERSION.SDK_INT >= 17) {
            sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        } else {
            sr = SecureRandom.getInstance("SHA1PRNG");
        }
        sr.setSeed(seed);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        return raw;
    }

    private static byte[] aesDecrypt(byte[] keyBytes, byte[] input)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // A mismatched key or damaged input surfaces here as one of the declared checked
        // exceptions.
        byte[] decrypted = cipher.doFinal(input);
        return decrypted;
    }
}
