/*
 * Both put and getString pass the caller's name through storedName before touching the preferences
 * file, so a value can be read back only by an instance built with the same file name, secureKey
 * and encryptKeys flag. Values go through encrypt on the way in and decrypt on the way out. Each
 * instance uses one derived key for both the entry names and the values. Checked cryptographic
 * failures are rethrown as IllegalStateException.
 */
package com.mivitra.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A preferences file whose values are stored AES-encrypted (AES/CBC, a random IV in front of the
 * cipher text, Base64) under a key derived from secureKey with SHA-256. With encryptKeys the
 * entry names are stored as their HMAC-SHA256 (Base64), so they can still be looked up.
 */
public class promotion_security_25659 {

    /**
     * This is the AES block size, which CBC requires as its IV length; encrypt writes exactly this
     * many bytes ahead of the cipher text and decrypt reads them back from the same offset.
     */
    private static final int IV_LENGTH = 16;

    private final SharedPreferences prefs;
    private final SecretKeySpec key;
    private final boolean encryptKeys;

    public promotion_security_25659(Context context, String prefsName, String secureKey, boolean encryptKeys) {
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        try {
            // SHA-256 gives 32 bytes, so this is an AES-256 key. The same secureKey string always
            // gives the same key, which is what lets values written earlier be decrypted later.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(hash, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void put(String name, String value) {
        // commit writes synchronously, unlike apply, so a read that follows on the same file sees
        // the new value.
        prefs.edit().putString(storedName(name), encrypt(value)).commit();
    }

    /** The decrypted value stored under name, or null when there is none. */
    public String getString(String name) {
        String stored = prefs.getString(storedName(name), null);
        return stored == null ? null : decrypt(stored);
    }

    /**
     * The HMAC is deterministic, so a given name always maps to the same stored name; that is how
     * getString finds what put wrote. It is keyed with the same bytes as the AES key.
     */
    private String storedName(String name) {
        if (!encryptKeys) {
            return name;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getEncoded(), "HmacSHA256"));
            // NO_WRAP keeps the Base64 name on one line, with no line breaks.
            return Base64.encodeToString(mac.doFinal(name.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on each call means two puts of the same value store different text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // For example, a 5-byte value pads to one 16-byte block, so 16 IV bytes plus 16 cipher
            // bytes make 32 bytes before Base64.
            byte[] out = new byte[IV_LENGTH + data.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(data, 0, out, IV_LENGTH, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first IV_LENGTH bytes rebuild the IV, and everything from that offset to the end
            // is the cipher text.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOf(in, IV_LENGTH)));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
