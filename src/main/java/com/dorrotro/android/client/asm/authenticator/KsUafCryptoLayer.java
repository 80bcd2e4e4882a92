/*
 * Implements the crypto layer of a UAF authenticator on top of the Android keystore, with KSUtils
 * doing the keystore work and an IMatcher handling user verification. A typical flow generates a
 * key pair and returns a length-prefixed key handle. It then calls verifyUser, whose matcher may
 * unlock a Signature, and finally signData, which can reuse that Signature and attach an
 * attestation chain. Operations report their outcome through the public statusCode field instead
 * of throwing, so callers read it after each call. One SecureRandom is shared by all instances and
 * guarded by the class lock.
 */
package com.dorrotro.android.client.asm.authenticator;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.StrongBoxUnavailableException;
import android.security.keystore.UserNotAuthenticatedException;

import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.authenticator.matcherparams.KSMatcherInParams;
import com.dorrotro.android.client.asm.authenticator.matcherparams.KSMatcherOutParams;
import com.dorrotro.android.client.asm.core.ICryptoLayer;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.util.Arrays;
import java.util.Map;

public class KsUafCryptoLayer implements ICryptoLayer {
    private static final String TAG = KsUafCryptoLayer.class.getSimpleName();

    /**
     * Shared by every instance and created lazily by the first constructor; all access to it
     * synchronizes on KsUafCryptoLayer.class.
     */
    private static SecureRandom secureRandom;

    private final Context mContext;
    private final IMatcher mMatcher;
    private final KSUtils.AkMode mAkMode;
    /**
     * Resolved from the AAID label; it selects the key algorithm, the signature size and the
     * keystore parameters passed to KSUtils below.
     */
    private final KsLabel mLabel;

    /**
     * Result of the most recent call, either 0 or an Outcome CAL error code; methods overwrite it
     * instead of throwing, so it only means something right after the call that set it, and
     * nothing synchronizes it.
     */
    public int statusCode = 0;

    /**
     * Chooses the unwrapping by the first byte: 0x81 marks the one-byte prefix added by
     * wrapObjectStatic, 0x80 is handed to KSUtils, and any other value is returned unchanged. The
     * array must hold at least one byte, since index 0 is read first.
     */
    public static byte[] unwrapObjectStatic(byte [] wrappedObject) {

        if (wrappedObject[0] == (byte) 0x81) {
            return Arrays.copyOfRange(wrappedObject, 1, wrappedObject.length);
        } else if (wrappedObject[0] == (byte) 0x80) {
            return KSUtils.unwrapObject(wrappedObject);
        } else {
            return wrappedObject;
        }
    }

    public KsUafCryptoLayer(Context context, IMatcher matcher, KSUtils.AkMode akMode, IAuthenticatorDescriptor.AAIDInfo aaidInfo){

        mContext = context;
        mMatcher = matcher;
        mAkMode = akMode;

        mLabel = KsLabel.byName(aaidInfo.label);
        // Checked under the class lock so that concurrent constructors create only one shared
        // SecureRandom.
        synchronized (KsUafCryptoLayer.class) {
            if (secureRandom == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Since API Level 26 we can use getInstanceStrong
                    try {
                        secureRandom = SecureRandom.getInstanceStrong();
                    } catch (NoSuchAlgorithmException e) {
                        // A missing strong algorithm falls back to the default generator instead
                        // of failing construction.
                        Logger.e(TAG,"Error during getting the SecureRandom instance. The old mechanism will be used",e);
                        secureRandom = new SecureRandom();
                    }
                } else {
                    secureRandom = new SecureRandom();
                }
            }
        }

        // This check runs after the shared generator is set up, so a rejected label still leaves
        // the generator initialized.
        if (!mLabel.isSupported(mContext)) {
            throw new IllegalArgumentException(String.format("Unsupported label %s", aaidInfo.label));
        }
    }

    /*********************************************************************
     * ICryptoLayer Methods
     */
    @Override
    public byte[] exportPublicKey(byte [] keyHandle){
        Logger.i(TAG,"Export public key");
        statusCode = 0;

        // A null result is returned to the caller as is, with status 1.
        byte[] res = KSUtils.exportPublicKey(keyHandle);
        if (res == null){
            statusCode = 1;
        }

        Logger.i(TAG, "Key export completed");
        return res;
    }

    /**
     * Creates a new key pair and returns its key handle.
     */
    @Override
    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.P)
    public byte [] generateKey(Map<IAuthenticatorKernel.AKDataKeys, Object> data) {

        // On API levels 24 and 25 a fingerprint authentication is started and cancelled right away
        if (mAkMode == KSUtils.AkMode.FP && Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                FingerprintManager fingerprintManager = mContext.getSystemService(FingerprintManager.class);
                CancellationSignal cs = new CancellationSignal();
                fingerprintManager.authenticate(null, cs, 0, new FingerprintManager.AuthenticationCallback() {
                }, null);
                cs.cancel();
            } catch (SecurityException e) {
                // A SecurityException here is only logged; key generation continues regardless.
                Logger.e(TAG, "mFingerprintManager.authenticate failed with an exception", e);
            }
        }

        String handle = null;

        try {
            Logger.i(TAG, "Begin key generation");

            byte[] challenge = (byte[]) data.get(IAuthenticatorKernel.AKDataKeys.KSATTESTATIONCHALLENGE);
            Object val;
            // At most two attempts. The second runs only when the first throws a ProviderException
            // whose message mentions attestation, and it retries with a null challenge, so the key
            // is created without attestation. Any other failure, including StrongBox being
            // unavailable, ends the loop with a null handle.
            for (int i = 0; i < 2; i++) {
                try {
                    // Defaults to 0 when the request has no AUTH_VALIDITY_DURATION; a present
                    // value must be an Integer for the cast to succeed.
                    int validityDuration = 0;
                    if (data.containsKey(IAuthenticatorKernel.AKDataKeys.AUTH_VALIDITY_DURATION)) {
                        val = data.get(IAuthenticatorKernel.AKDataKeys.AUTH_VALIDITY_DURATION);
                        validityDuration = (int) val;
                    }

                    handle = KSUtils.generateKeyStoreKeyPair(mContext, mLabel, mAkMode, challenge, validityDuration);
                    break;
                } catch (ProviderException ex) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ex instanceof StrongBoxUnavailableException) {
                        handle = null;
                        Logger.w(TAG, "StrongBox KeyMaster is not available", ex);
                        break;
                    }

                    handle = null;
                    Logger.e(TAG, "Problem during key generation", ex);
                    if (ex.getMessage().contains("attestation")) {
                        Logger.e(TAG, "Do key generation without attestation");
                        challenge = null;
                    } else {
                        break;
                    }
                }
            }

            // Also reached when both attempts fail with attestation-related errors.
            if (handle == null){
                Logger.e(TAG, "Key generation failed");
                statusCode = Outcome.FAILURE.getCalErrorCode();
                return null;
            }
            byte [] bytesKeyHandle = handle.getBytes(Charsets.utf8Charset);

            //Size and Format of KeyHandle
            //size(2 bytes field size) + keyhandle + Extended Flag (one byte with value 0x00, meaning RFU)
            ByteBuffer buf = ByteBuffer.allocate(3 + bytesKeyHandle.length);

            // The last of the 3 + n bytes is never written and stays 0x00 from allocate, which
            // supplies the extended flag counted in the prefix. For example, a 10-byte handle
            // yields 13 bytes: 0x0B 0x00, the handle, then 0x00.
            buf.order(ByteOrder.LITTLE_ENDIAN);

            // +1 for extended flag
            buf.putShort((short) (1 + bytesKeyHandle.length));
            // Common values of extended flags field:
            // 0x00 (all flags are RFU)
            buf.put(bytesKeyHandle);

            statusCode = Outcome.SUCCESS.getCalErrorCode();

            Logger.i(TAG, "End key generation");
            return buf.array();
        } catch (AsmException ex){
            // An AsmException from KSUtils carries its own Outcome, which becomes the status.
            statusCode = ex.error().getCalErrorCode();
            return null;
        }
    }

    /**
     * Returns the CAL identifier of the algorithm selected by the label.
     */
    public byte getInfo() {
        Logger.i(TAG, String.format("Selected algorithm type is: %s", getLabel()));
        return mLabel.getAlg().getCalId();
    }

    @Override
    public String getLabel() {
        return mLabel.name();
    }

    /**
     * Fills the caller's buffer in place and returns that same array.
     */
    public byte [] randGen(byte [] rndBuf) {
        synchronized (KsUafCryptoLayer.class) {
            secureRandom.nextBytes(rndBuf);
        }

        return rndBuf;
    }

    /**
     * Seeding the shared generator affects all instances; SecureRandom.setSeed supplements the
     * existing seed and does not replace it.
     */
    public void randSeed(byte [] seed) {
        synchronized (KsUafCryptoLayer.class) {
            secureRandom.setSeed(seed);
        }
    }

    @Override
    public void removeKey(byte[] keyHandle) {
        Logger.i(TAG, "Removing the key from the CryptoProvider store");

        // The handle bytes are read as the UTF-8 keystore alias, and the status is reset to 0
        // whatever KSUtils does.
        String keyStoreHandle = new String(keyHandle, Charsets.utf8Charset);
        KSUtils.removeKey(keyStoreHandle);
        statusCode = 0;
    }

    @Override
    public byte[] signData(byte [] keyHandle, byte [] dataToBeSigned, final Map<IAuthenticatorKernel.AKDataKeys, Object> additionalParameters, Signature signature) {
        // Status starts as success, and each failure path overwrites it.
        statusCode = Outcome.SUCCESS.getCalErrorCode();
        if (dataToBeSigned == null) { // nothing to sign: return a zero-filled signature of the expected size
            return ByteBuffer.allocate(mLabel.getAlg().getSignatureSize()).array();
        }

        Logger.i(TAG, "Begin Sign command");

        if (keyHandle == null){
            Logger.e(TAG, "No key handle for signing");
            statusCode = Outcome.FAILURE.getCalErrorCode();
            return null;
        }
        String keyStoreHandle = new String(keyHandle, Charsets.utf8Charset);

        byte[] res;
        try {
            try {
                // A Signature already unlocked by the matcher in verifyUser can be passed in;
                // otherwise one is initialized here from the keystore alias.
                if (signature == null) {
                    signature = KSUtils.initSignature(mLabel, keyStoreHandle);
                }
                res = KSUtils.signData(signature, mLabel, dataToBeSigned);
            } catch (UnrecoverableEntryException e){
                statusCode = Outcome.KEY_DISAPPEARED_PERMANENTLY.getCalErrorCode();
                return null;
            } catch (InvalidKeyException e) {
                Logger.w(TAG, "Signing has failed", e);
                // a permanently invalidated key is reported as a disappeared key
                statusCode = Outcome.CMD_NOT_SUPPORTED.getCalErrorCode();
                // Other invalid-key failures end as CMD_NOT_SUPPORTED.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && e instanceof KeyPermanentlyInvalidatedException) {
                    statusCode = Outcome.KEY_DISAPPEARED_PERMANENTLY.getCalErrorCode();
                }
                return null;
            }

            if (res == null) {
                Logger.e(TAG, "Data Signing call to KeyStoreCallback failed");
                statusCode = Outcome.FAILURE.getCalErrorCode();
                return null;
            }

        } catch(IllegalArgumentException ex){
            // An IllegalArgumentException from KSUtils is treated as a handle that names no usable
            // key.
            Logger.e(TAG, "Data Signing call to KeyStoreCallback failed. Invalid KeyHandle");
            statusCode = Outcome.CMD_NOT_SUPPORTED.getCalErrorCode();
            return null;
        }

        // additionalParameters must be non-null here. When the request carried an attestation
        // challenge, the key's certificate chain is written back into the same map under
        // KSATTESTATIONX509 for the caller to read.
        if (additionalParameters.get(IAuthenticatorKernel.AKDataKeys.KSATTESTATIONCHALLENGE) != null) {
            byte [] chain = KSUtils.getAttestationChain(keyStoreHandle);
            additionalParameters.put(IAuthenticatorKernel.AKDataKeys.KSATTESTATIONX509, chain);
        }

        Logger.i(TAG, "Sign Command completed");
        return res;
    }
    @Override
    public byte [] unwrapObject(byte [] object) {
        return unwrapObjectStatic(object);
    }

    /**
     * Below API 23 the object is copied behind a 0x81 tag byte, so 4 bytes become 5; from API 23
     * on, KSUtils does the wrapping.
     */
    public static byte[] wrapObjectStatic(byte [] object) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            byte[] res = new byte[object.length + 1];
            System.arraycopy(object, 0, res, 1, object.length);
            res[0] = (byte) 0x81;

            return res;
        } else {
            return KSUtils.wrapObject(object);
        }
    }

    @Override
    public ICryptoLayer.OutParams verifyUser(byte[] keyHandle, boolean forSigning, final Map<IAuthenticatorKernel.AKDataKeys, Object> data) {
        Logger.i(TAG, "Begin verifyUser command");

        try {
            // Silent fingerprint mode stays off unless AUTH_FP_SILENTLY is present, and its value
            // must be a Boolean.
            boolean silentFp = false;

            if (data.containsKey(IAuthenticatorKernel.AKDataKeys.AUTH_FP_SILENTLY)) {
                silentFp = (boolean) data.get(IAuthenticatorKernel.AKDataKeys.AUTH_FP_SILENTLY);

            }

            Signature sig = null;
            // In non-silent fingerprint mode a Signature is prepared before the matcher runs, so
            // the fingerprint prompt can authorize it; other modes pass null.
            if (mAkMode == KSUtils.AkMode.FP && !silentFp) {
                if (keyHandle == null) {
                    throw new AsmException(Outcome.PARAMS_INVALID, "No key handle for signing");
                }
                String keyStoreHandle = new String(keyHandle, Charsets.utf8Charset);
                try {
                    sig = KSUtils.initSignature(mLabel, keyStoreHandle);
                } catch (InvalidKeyException e) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && e instanceof UserNotAuthenticatedException) {
                        /*
                        the exception is ignored here and null is passed to the matcher
                        when the key considers the authentication has expired
                         */
                    } else {
                        // Any other InvalidKeyException goes to the outer handler.
                        throw e;
                    }
                }
            }

            OutParams result;
            // Silent fingerprint mode skips the matcher entirely and reports a successful match.
            if (mAkMode == KSUtils.AkMode.FP && silentFp) {
                result = new KSMatcherOutParams.KSMatcherOutParamsBuilder().setMatchResult(IMatcher.RESULT.SUCCESS)
                        .createKSMatcherOutParams(mContext);
            } else {
                result = performMatcherOperation(sig, forSigning, data);
            }

            // Reached only when nothing was thrown; every failure falls through to return null
            // with statusCode set.
            statusCode = Outcome.SUCCESS.getCalErrorCode();
            Logger.i(TAG, "End verifyUser command");
            return result;
        } catch (InvalidKeyException ex) {
            Logger.w(TAG, "verifyUser has failed", ex);
            // a permanently invalidated key is reported as a disappeared key
            statusCode = Outcome.FAILURE.getCalErrorCode();
            // Other invalid-key failures stay FAILURE here, where signData uses CMD_NOT_SUPPORTED
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ex instanceof KeyPermanentlyInvalidatedException) {
                statusCode = Outcome.KEY_DISAPPEARED_PERMANENTLY.getCalErrorCode();
            }
        } catch (AsmException ex) {
            // cancellations are logged at info level only
            if (ex.error() == Outcome.CANCELED || ex.error() == Outcome.SYSTEM_CANCELED){
                Logger.i(TAG, "verifyUser has been canceled by user or system");
            } else {
                Logger.e(TAG, "verifyUser has failed", ex);
            }
            statusCode = ex.error().getCalErrorCode();
        } catch (UnrecoverableEntryException ex) {
            Logger.e(TAG, "verifyUser has failed", ex);
            statusCode = Outcome.KEY_DISAPPEARED_PERMANENTLY.getCalErrorCode();
        }
        return null;
    }

    @Override
    public byte [] wrapObject(byte [] object) {
        return wrapObjectStatic(object);
    }

    @Override
    public int wrapGetLength(int srcLen) {
        // Predicts the wrapped size: one extra byte for the 0x81 prefix below API 23, otherwise 29
        // extra bytes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return srcLen + 1;
        } else {
            return srcLen + 29;
        }
    }

    @Override
    public int unwrapGetLength(int srcLen, byte firstByte) {
        // Subtracts the header implied by the tag byte, 1 for 0x81 and 13 for 0x80, and none for
        // any other value, following the same cases as unwrapObjectStatic.
        if (firstByte == (byte) 0x81) {
            return srcLen - 1;
        } else if (firstByte == (byte) 0x80) {
            return srcLen - 13;
        } else {
            return srcLen;
        }
    }


    /**
     * Returns the 32-byte SHA-256 digest, or an empty array when the provider lacks SHA-256, so a
     * length of 0 signals failure.
     */
    public byte [] hashData(byte [] inputBuf) {

        byte [] zeroBuf = new byte[0];

        MessageDigest hash;

        try {
            hash = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Logger.i(TAG, "SHA-256 algorithm does not support");
            return zeroBuf;
        }

        hash.update(inputBuf);
        return hash.digest();
    }


    /***********************************************************************
     * Helper Methods
     */

    private OutParams performMatcherOperation(Signature signature, boolean forRegistration, final Map<IAuthenticatorKernel.AKDataKeys, Object> data) {
        // Each failed precondition becomes an AsmException with FAILURE, which verifyUser turns
        // into a status code.
        if (data == null) {
            throw new AsmException(Outcome.FAILURE, "Additional parameters for the request is null.");
        }

        if (mMatcher == null) {
            throw new AsmException(Outcome.FAILURE, "Matcher object is null.");
        }

        IMatcher.MatcherInParams params;
        try {
            // A value of the wrong type raises ClassCastException, which is rewrapped the same
            // way.
            params = (IMatcher.MatcherInParams)data.get(IAuthenticatorKernel.AKDataKeys.MATCHER_IN_PARAMS);
            if (params == null) {
                throw new AsmException(Outcome.FAILURE, "MatcherInParams is null.");
            }
        } catch (ClassCastException ex) {
            throw new AsmException(Outcome.FAILURE, "MatcherInParams class is incorrect.", ex);
        }
        // Fingerprint mode copies the caller's parameters into KSMatcherInParams so the matcher
        // also gets the Signature to unlock; other modes pass the caller's parameters unchanged.
        if (mAkMode == KSUtils.AkMode.FP) {
            params = new KSMatcherInParams()
                    .setCustomUI(params.getCustomUI())
                    .setAntihammeringCallback(params.getAntiHammeringCallback())
                    .setFinalChallenge(params.getFinalChallenge())
                    .setTransText(params.getTransText())
                    .setSignatureObject(signature)
                    .setCallerActivity(params.getCallerActivityProxy())
                    .setExtensions(params.getExtensions());
        }

        OutParams outParams;
        // True selects registration and false authentication; verifyUser passes its forSigning
        // flag here.
        if (forRegistration) {
            outParams = (OutParams) mMatcher.register(params);
        } else {
            outParams = (OutParams) mMatcher.authenticate(params);
        }
        // Any result other than success is thrown as that Outcome, so a returned OutParams always
        // carries SUCCESS.
        Outcome result = IMatcher.RESULT.fromResult(outParams.getMatchResult());

        if (result != Outcome.SUCCESS){
            throw new AsmException(result);
        }

        return outParams;
    }
}
