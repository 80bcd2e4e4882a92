package com.dorrotro.android.client.asm.sdk;

/**
 * Hash function of an authenticator kernel (used for the final challenge hash).
 */
public interface IAKDigestMethod {

    /**
     * @param data data to hash
     * @return the digest
     */
    byte[] digest(byte[] data);
}
