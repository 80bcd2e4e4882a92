/*
 * Computes a SHA-256 digest of the given bytes with a fresh MessageDigest per call.
 */
package com.dorrotro.android.client.asm.core;

import com.dorrotro.android.client.asm.sdk.IAKDigestMethod;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digest of the authenticator kernels.
 */
public class AKDigestMethod implements IAKDigestMethod {

    @Override
    public byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-256, so the checked exception is rethrown unchecked.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
