/*
 * Encrypts and decrypts strings with AES-GCM using a Keystore key whose alias comes from the
 * instance ID, so data encrypted under one instance ID is decrypted with the key of that same
 * alias. The stored form is Base64 of the IV followed by the cipher text.
 */
package com.garletra.android.framework.tm.core.prov;

import android.content.Context;
import android.util.Base64;

import com.dorrotro.android.client.asm.authenticator.KSUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts the stored data of one instance with its own AES-GCM key of the Android Keystore.
 */
public class CryptoModule {
    /**
     * decrypt takes these first 12 bytes of the decoded data as the IV.
     */
    private static final int IV_LENGTH = 12;

    private final String keyAlias;

    public CryptoModule(final String instanceId, final Context context) {
        this.keyAlias = "nnl_tm_" + instanceId;
    }

    private synchronized SecretKey getKey() throws GeneralSecurityException, java.io.IOException {
        return KSUtils.getAesKey(keyAlias);
    }

    /**
     * @return base64 of IV | cipher text
     */
    public String encrypt(final String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates one, which is read back right after init.
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Example: a 5-byte plaintext gives 12 IV bytes, 5 cipher bytes and the 16-byte tag,
            // 33 bytes in all, which Base64 encodes as 44 characters.
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * @return the plain text, null if the data cannot be decrypted (e.g. the key is gone)
     */
    public String decrypt(final String encrypted) {
        try {
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Data shorter than 12 bytes makes GCMParameterSpec throw IllegalArgumentException,
            // which is caught below and yields null.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | java.io.IOException | IllegalArgumentException e) {
            // Bad Base64 or a failed tag check gives null rather than an exception.
            return null;
        }
    }
}
