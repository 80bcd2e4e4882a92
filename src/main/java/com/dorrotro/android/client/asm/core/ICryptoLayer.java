/*
 * Key, signing, wrapping and user verification operations of an authenticator kernel, keyed by
 * opaque key handles; extra inputs travel in a map keyed by IAuthenticatorKernel.AKDataKeys.
 */
package com.dorrotro.android.client.asm.core;

import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.IMatcher;

import java.security.Signature;
import java.util.Map;

/**
 * Crypto operations of an authenticator kernel: keys, signatures, wrapping and user verification.
 */
public interface ICryptoLayer {

    /**
     * Result of the user verification.
     */
    interface OutParams {
        /**
         * KSMatcherOutParams implements this, so a verification result may also carry the unlocked
         * Signature that signData accepts.
         */
        IMatcher.RESULT getMatchResult();
    }

    byte[] exportPublicKey(byte[] keyHandle);

    byte[] generateKey(Map<IAuthenticatorKernel.AKDataKeys, Object> data);

    String getLabel();

    void removeKey(byte[] keyHandle);

    byte[] signData(byte[] keyHandle, byte[] dataToBeSigned, Map<IAuthenticatorKernel.AKDataKeys, Object> additionalParameters, Signature signature);

    byte[] unwrapObject(byte[] object);

    OutParams verifyUser(byte[] keyHandle, boolean forSigning, Map<IAuthenticatorKernel.AKDataKeys, Object> data);

    byte[] wrapObject(byte[] object);

    int wrapGetLength(int srcLen);

    int unwrapGetLength(int srcLen, byte firstByte);
}
