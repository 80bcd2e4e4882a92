/*
 * Implements a keystore-backed UAF authenticator kernel that decodes TLV-encoded commands and
 * answers GetInfo, Register, Sign and Deregister requests. The constructor fixes the authenticator
 * description in mAkUafInfo from the descriptor and from a per-label table keyed by the crypto
 * layer's label. processRequest dispatches on the decoded command code, and the handlers use the
 * shared ICryptoLayer, cast to KsUafCryptoLayer where needed, to generate keys, wrap, hash, seed
 * randomness and sign. Register and Sign keep counters in an AkConfig that is wrapped and handed
 * back as additionalAKInfoToBeStored. Failures are raised as AsmException built from the crypto
 * layer's status code.
 */
package com.dorrotro.android.client.asm.authenticator;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.api.UserVerification;
import com.dorrotro.android.client.asm.api.uaf.json.DisplayPNGCharacteristicsDescriptor;
import com.dorrotro.android.client.asm.authenticator.matcherparams.KSMatcherOutParams;
import com.dorrotro.android.client.asm.core.AKDigestMethod;
import com.dorrotro.android.client.asm.core.ICryptoLayer;
import com.dorrotro.android.client.asm.core.uaf.AuthenticatorCore;
import com.dorrotro.android.client.asm.sdk.AuthenticatorException;
import com.dorrotro.android.client.asm.sdk.IAKDigestMethod;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.uaf.UVTHelper;
import com.dorrotro.android.uaf.asmcore.AKProcessor;
import com.dorrotro.android.uaf.asmcore.AuthenticatorDatabase;
import com.dorrotro.android.uaf.asmcore.TLVCommandEncoder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KsUafAuthenticatorKernel implements IAuthenticatorKernel {
    private static final String TAG = KsUafAuthenticatorKernel.class.getSimpleName();
    /**
     * Filled once in the constructor and then only read: it is serialized for GetInfo and passed
     * into every KRD, sign-data and UVM extension builder.
     */
    protected final AkUafInfo mAkUafInfo = new AkUafInfo();
    protected final ICryptoLayer mCryptoLayer;
    /**
     * Static and shared by all instances; populated once in the static block and looked up by the
     * crypto layer's label.
     */
    private static final Map<String, LabelParams> mLabelParams = new HashMap<>();

    static {
        // Each entry holds key protection, authentication algorithm and public-key encoding in
        // that order; the labels containing RSA use 8 and 258 for the last two, the others 1 and
        // 256.
        mLabelParams.put("NNL_KS_UAF", new LabelParams((short) 6, (short) 1, (short) 256));
        mLabelParams.put("NNL_KS_SFT_UAF", new LabelParams((short) 1, (short) 1, (short) 256));
        mLabelParams.put("NNL_KS_SFT_RSA_UAF", new LabelParams((short) 1, (short) 8, (short) 258));
        mLabelParams.put("NNL_KS_RSA_UAF", new LabelParams((short) 6, (short) 8, (short) 258));
        mLabelParams.put("NNL_KS_SE_UAF", new LabelParams((short) 2, (short) 1, (short) 256));
        mLabelParams.put("NNL_KS_SE_RSA_UAF", new LabelParams((short) 2, (short) 8, (short) 258));
        mLabelParams.put("NNL_KS_WATCH_UAF", new LabelParams((short) 1, (short) 1, (short) 256));
    }

    /**
     * The label reported by the crypto layer must be one of the keys in mLabelParams, otherwise
     * labelParams is null and reading its fields throws a NullPointerException.
     */
    public KsUafAuthenticatorKernel(ICryptoLayer cryptoLayer, @NonNull IAuthenticatorDescriptor descriptor) {
        mCryptoLayer = cryptoLayer;
        String label = mCryptoLayer.getLabel();

        mAkUafInfo.aaid = descriptor.getAAIDInfo().get(label).aaid;
        mAkUafInfo.matcherProtection = descriptor.getMatcherProtection().getUafValue();
        mAkUafInfo.userVerification = UserVerification.getUafValue(descriptor.getUserVerification());

        LabelParams labelParams = mLabelParams.get(label);
        mAkUafInfo.keyProtection = labelParams.mKeyProtection;
        mAkUafInfo.authenticationAlgorithm = labelParams.mAuthenticationAlgorithm;
        mAkUafInfo.pubKeyAlgAndEncoding = labelParams.mPubKeyAlgAndEncoding;

        // tcDisplay keeps its default of 1 unless the descriptor declares no transaction UI.
        if (descriptor.getTransactionUIType().equals(IAuthenticatorDescriptor.TransactionUI.None))
            mAkUafInfo.tcDisplay = 0;
    }

    /////////////////////////// public method: start //////////////////////////////

    @Override
    public boolean postProcess() {
        return true;
    }

    /**
     * @return attachmentHint
     * @see AttachmentHint
     */
    @Override
    public EnumSet<AttachmentHint> getAttachmentHint() {
        return EnumSet.of(AttachmentHint.ATTACHMENT_HINT_INTERNAL);
    }

    /**
     * Get DigestMethod
     */
    @Override
    public IAKDigestMethod getDigestMethod() {
        return new AKDigestMethod();
    }

    /**
     * Forward the UAF command to the specific authenticator kernel for processing.
     *
     * @param request           Supported UAF command
     * @param registeredKeyInfo Additional information required for processing the request
     * @return response of UAF command, null if the command is not supported
     * @throws AuthenticatorException if an error occurs
     */
    @Override
    public byte[] processRequest(byte[] request, Map<AKDataKeys, Object> registeredKeyInfo) throws AuthenticatorException {
        // The whole request is decoded up front, so each handler works on already parsed fields;
        // the raw bytes are passed along but the handlers ignore them.
        AKProcessor.AKRequestParams akRequestParams = TLVCommandEncoder.decodeRequest(request);
        switch (akRequestParams.cmd) {
            // GetInfo needs no crypto work and is answered straight from mAkUafInfo.
            case 13313:
                return TLVCommandEncoder.prepareGetInfoResponse(mAkUafInfo);

            case 13314:
                return processRegister(akRequestParams, request, registeredKeyInfo);

            case 13315:
                return processSign(akRequestParams, request, registeredKeyInfo);

            case 13316:
                return processDeregister(akRequestParams, request, registeredKeyInfo);

            // Unknown commands are not an error here; the caller receives null and must handle it.
            default:
                Logger.e(TAG, "Unsupported command " + akRequestParams.cmd);
                return null;
        }
    }

    /**
     * Returns true when there is nothing to check; otherwise the stored AK config must still
     * unwrap with the static unwrap, so false means existing registrations can no longer be read.
     */
    public boolean checkDatabase(@NonNull AuthenticatorDatabase authenticatorDatabase) {
        if (!authenticatorDatabase.hasRegistrations())
            return true;

        // The Base64 flags are distinct bits, so adding them is the same as OR-ing them; the same
        // combination is used for every encode and decode in this class.
        byte[] wrappedAkAdditionalInfo = Base64.decode(authenticatorDatabase.getAKConfig(), Base64.URL_SAFE + Base64.NO_PADDING + Base64.NO_WRAP);
        byte[] akAdditionalInfo = KsUafCryptoLayer.unwrapObjectStatic(wrappedAkAdditionalInfo);
        return akAdditionalInfo != null;
    }

    @Override
    public boolean requiresKeyHandleForDereg() {
        return true;
    }

    /////////////////////////// public method: end //////////////////////////////

    /////////////////////////// command handlers: start //////////////////////////////

    private byte[] processDeregister(AKProcessor.AKRequestParams akRequestParams, byte[] ignored,
                                     Map<AKDataKeys, Object> registeredKeyInfo) {

        // delete key, look for UAuth.priv for deletion of the private key
        List<byte[]> keyHandles = akRequestParams.keyHandles;
        // A request with no key handles still reports success, and success is also reported after
        // removing keys without checking the result of removeKey.
        if (keyHandles != null) {
            for (byte[] keyHandleData : akRequestParams.keyHandles) {
                // Each handle is unwrapped and decoded only to reach the UAuth.priv reference that
                // removeKey needs.
                KeyHandle keyHandle = KeyHandle.decodeKeyHandle(mCryptoLayer.unwrapObject(keyHandleData));
                mCryptoLayer.removeKey(keyHandle.mUAuthPriv);
            }
        }

        AKProcessor.AKResponseParams akOp = new AKProcessor.AKResponseParams();
        akOp.statusCode = Outcome.SUCCESS.getUafAsmStatusCode();

        // serialize
        return TLVCommandEncoder.encodeResponse(akOp, (short) 13316);
    }

    /**
     * Registers a new key: decides between a supplied user verification token and the internal
     * matcher, generates a key pair, builds and wraps a key handle, bumps the counters, signs the
     * KRD and returns the assertion plus data the caller must persist.
     */
    private byte[] processRegister(AKProcessor.AKRequestParams akRequestParams, byte[] ignored,
                                   Map<AKDataKeys, Object> registeredKeyInfo) {

        boolean performIntMatcherVerify = true;

        byte[] userVerifyToken = akRequestParams.userVerifyToken;
        // A non-empty token switches off the internal matcher; an invalid token is expected to
        // fail inside verifyUVT before any key is generated.
        if (userVerifyToken != null && userVerifyToken.length > 0){
            performIntMatcherVerify = false;
            UVTHelper.verifyUVT(userVerifyToken);
        }

        byte[] uname;
        Signature matcherSignature = null;

        ((KsUafCryptoLayer) mCryptoLayer).randSeed(akRequestParams.finalChallenge);
        // The crypto layer is seeded with the final challenge just before this call; a null result
        // means generation failed and statusCode holds the reason.
        byte[] serializedKeyPairs = mCryptoLayer.generateKey(registeredKeyInfo);
        if (serializedKeyPairs == null) {
            throw new AsmException(Outcome.fromCalErrorCode(((KsUafCryptoLayer) mCryptoLayer).statusCode), "key generation failed");
        }

        // deserialize
        ByteBuffer byteBuffer = ByteBuffer.wrap(serializedKeyPairs);
        // The blob starts with a little-endian short n; pubKey takes the n-1 bytes after it, then
        // the position is reset to 2 so privKey takes n bytes from the same offset, e.g. n=65
        // gives pubKey bytes 2..65 and privKey bytes 2..66.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        short pubKeySize = byteBuffer.getShort();
        byte[] pubKey = new byte[pubKeySize - 1];
        byteBuffer.get(pubKey);
        byte[] privKey = new byte[pubKeySize];
        ((Buffer) byteBuffer).position(2);
        byteBuffer.get(privKey);

        // The matcher result provides both the user ID stored in the key handle and a Signature
        // object that signData later receives.
        if (performIntMatcherVerify) {
            Logger.i(TAG, "Register: UVT is not provided, verifying User with internal matcher.");
            KSMatcherOutParams params = (KSMatcherOutParams) mCryptoLayer.verifyUser(pubKey, performIntMatcherVerify, registeredKeyInfo);
            if (params == null) {
                throw new AsmException(Outcome.fromCalErrorCode(((KsUafCryptoLayer) mCryptoLayer).statusCode), "User verification failed");
            }

            uname = params.getUserID();
            matcherSignature = params.getSignature();
        } else {
            // In the token path the user ID comes from the token itself and no matcher Signature
            // is passed to signData.
            uname = UVTHelper.verifyUVT(userVerifyToken).getUserID();
        }

        Logger.i(TAG, "Register: User is successfully verified. Generating UAF REG assertion.");


        AKProcessor.AKResponseParams akOp = new AKProcessor.AKResponseParams();
        // The key handle binds the access token, the private key reference, the caller's user name
        // and the verified user ID; it is only ever stored in wrapped form.
        KeyHandle keyHandle = new KeyHandle(akRequestParams.KHAccessToken, privKey, false, akRequestParams.userName, uname, null);

        byte[] bKeyHandle = keyHandle.encodeKeyHandle();
        byte[] wrappedKeyHandleBinary = mCryptoLayer.wrapObject(bKeyHandle);
        // The hash of the wrapped handle, not of the plain handle, goes into the KRD, so Sign must
        // hash the same wrapped bytes to match.
        byte[] bHashKeyHandle = ((KsUafCryptoLayer) mCryptoLayer).hashData(wrappedKeyHandleBinary);

        AKProcessor.AkConfig akConfig = new AKProcessor.AkConfig();
        // Without stored AK state a fresh AkConfig is used; otherwise the caller's blob is
        // unwrapped and parsed so the counters continue from their stored values.
        if (akRequestParams.additionalAKArgument != null && akRequestParams.additionalAKArgument.length > 0) {
            byte[] unwrappedAKArgument = mCryptoLayer.unwrapObject(akRequestParams.additionalAKArgument);
            akConfig = TLVCommandEncoder.parseAkConfig(unwrappedAKArgument);
        }

        // Both counters advance on registration, and the updated config is wrapped into
        // additionalAKInfoToBeStored further down.
        akConfig.regCounter++;
        akConfig.signCounter++;

        // get public key in binary format
        byte[] keyId = mCryptoLayer.exportPublicKey(pubKey);
        // The exported binary public key is what the KRD carries as the key ID.
        if (keyId == null)
            throw new AsmException(Outcome.fromCalErrorCode(((KsUafCryptoLayer) mCryptoLayer).statusCode), "exporting public key failed");

        byte[] uvmTlv = TLVCommandEncoder.createUvmExtensionTlv(mAkUafInfo);

        byte[] krdTlv = TLVCommandEncoder.createKrd(akRequestParams, mAkUafInfo, akConfig, bHashKeyHandle, keyId, uvmTlv);
        // Signing happens after the KRD is complete; pubKey selects the key and matcherSignature
        // is null in the token path.
        byte[] signedData = mCryptoLayer.signData(pubKey, krdTlv, registeredKeyInfo, matcherSignature);
        if (signedData == null)
            throw new AsmException(Outcome.fromCalErrorCode(((KsUafCryptoLayer) mCryptoLayer).statusCode), "Signing Data failed");

        akOp.assertion = TLVCommandEncoder.createRegAssertion(krdTlv, signedData);
        // The stored keyID is the Base64 of pubKey and the stored keyHandle is the Base64 of the
        // wrapped handle hashed above, both in the URL-safe unpadded form.
        akOp.regToBeStored.keyID = Base64.encodeToString(pubKey, Base64.URL_SAFE + Base64.NO_PADDING + Base64.NO_WRAP);
        akOp.regToBeStored.keyHandle = Base64.encodeToString(wrappedKeyHandleBinary, Base64.URL_SAFE + Base64.NO_PADDING + Base64.NO_WRAP);
        akOp.additionalAKInfoToBeStored = mCryptoLayer.wrapObject(TLVCommandEncoder.encodeAkConfig(akConfig));

        // encode response
        return TLVCommandEncoder.encodeResponse(akOp, (short) 13314);
    }

    /**
     * With exactly one key handle this produces a signed authentication assertion; with several it
     * signs nothing and returns the user names so one can be chosen.
     */
    private byte[] processSign(AKProcessor.AKRequestParams akRequestParams, byte[] ignored,
                               Map<AKDataKeys, Object> registeredKeyInfo) {

        AKProcessor.AKResponseParams akOp = new AKProcessor.AKResponseParams();

        boolean needIntMatcherVerify = true;

        ((KsUafCryptoLayer) mCryptoLayer).randSeed(akRequestParams.finalChallenge);


        // As in registration, a non-empty token replaces internal matcher verification.
        if (akRequestParams.userVerifyToken != null && akRequestParams.userVerifyToken.length > 0) {
            // UVT tokens present
            needIntMatcherVerify = false;
            UVTHelper.verifyUVT(akRequestParams.userVerifyToken);
        }

        List<KeyHandle> keyHandles = new ArrayList<>();
        byte[] bUAuthPubCopy = null; // hash of the last key handle

        // Each handle is unwrapped and decoded; bUAuthPubCopy is overwritten on every pass, which
        // is only used when there is a single handle.
        for (byte[] key : akRequestParams.keyHandles) {
            KeyHandle keyHandle = KeyHandle.decodeKeyHandle(mCryptoLayer.unwrapObject(key));
            keyHandles.add(keyHandle);
            bUAuthPubCopy = ((KsUafCryptoLayer) mCryptoLayer).hashData(key);
        }

        // An empty handle list is refused with ACCESS_DENIED before any matcher or signing step.
        if (keyHandles.size() == 0) {
            throw new AsmException(Outcome.ACCESS_DENIED, "No valid key handle provided");
        }

        if (keyHandles.size() == 1) {
            Signature matcherSignature = null;
            if (needIntMatcherVerify) {
                Logger.i(TAG, "Register: UVT is not provided, verifying User with internal matcher.");
                // Unlike registration, the private key reference from the decoded handle is passed
                // to the matcher and the flag argument is false.
                KSMatcherOutParams params = (KSMatcherOutParams) mCryptoLayer.verifyUser(keyHandles.get(0).mUAuthPriv, false, registeredKeyInfo);
                if (params == null) {
                    throw new AsmException(Outcome.fromCalErrorCode(((KsUafCryptoLayer) mCryptoLayer).statusCode), "verifyUser failed");
                }

                matcherSignature = params.getSignature();
            }
            AKProcessor.AkConfig akConfig = new AKProcessor.AkConfig();
            if (akRequestParams.additionalAKArgument != null && akRequestParams.additionalAKArgument.length > 0) {
                byte[] unwrappedAKArgument = mCryptoLayer.unwrapObject(akRequestParams.additionalAKArgument);
                akConfig = TLVCommandEncoder.parseAkConfig(unwrappedAKArgument);
            }
            // Only the sign counter advances on authentication; the register counter is carried
            // over unchanged.
            akConfig.signCounter++;

            byte[] uvmTlv = TLVCommandEncoder.createUvmExtensionTlv(mAkUafInfo);
            // A fresh 32-byte random nonce is drawn for the signed data after the generator was
            // seeded with the final challenge.
            byte[] finalChallengeNonce = ((KsUafCryptoLayer) mCryptoLayer).randGen(new byte[32]);

            byte[] bTCDisplayPNGCharacteristics = null;

            // Transaction confirmation is checked only when transaction content is present;
            // verifyTct then throws unless the token matches.
            if ((akRequestParams.transaction != null) && (akRequestParams.transaction.length > 0)) {
                bTCDisplayPNGCharacteristics = verifyTct(akRequestParams.transaction, akRequestParams.transactionConfirmationToken, akRequestParams.finalChallenge);
            }

            // The signed data includes the hash of the wrapped key handle, the nonce, the
            // transaction hash when present and the UVM extension.
            byte[] signedTlv = TLVCommandEncoder.createAuthSignData(akRequestParams, mAkUafInfo, akConfig, bUAuthPubCopy, finalChallengeNonce, bTCDisplayPNGCharacteristics, uvmTlv);
            byte[] signedData = mCryptoLayer.signData(keyHandles.get(0).mUAuthPriv, signedTlv, registeredKeyInfo, matcherSignature);
            if (signedData == null)
                throw new AsmException(Outcome.fromCalErrorCode(((KsUafCryptoLayer) mCryptoLayer).statusCode), "Signing Data failed");

            akOp.additionalAKInfoToBeStored = mCryptoLayer.wrapObject(TLVCommandEncoder.encodeAkConfig(akConfig));
            akOp.assertion = TLVCommandEncoder.createSignAsertion(signedTlv, signedData);
        } else {
            // Each user name is paired with the Base64 of its raw wrapped handle as received, and
            // a zero value, so the caller can re-send one handle.
            for (int i = 0; i < akRequestParams.keyHandles.size(); i++) {
                akOp.usernames.add(new AuthenticatorCore.Username(
                        new String(keyHandles.get(i).mUsername),
                        Base64.encodeToString(akRequestParams.keyHandles.get(i), Base64.URL_SAFE + Base64.NO_PADDING + Base64.NO_WRAP),
                        0L));
            }
        }

        // encode response
        return TLVCommandEncoder.encodeResponse(akOp, (short) 13315);
    }

    /////////////////////////// command handlers: end //////////////////////////////

    /////////////////////////// support method: start //////////////////////////////

    private byte[] verifyTct(byte[] transaction, byte[] byteTCToken, byte[] finalChallenge) {
        byte[] bTranscationHash = null;
        byte[] bTCContent = null;

        // A transaction without a confirmation token is refused before any parsing.
        if (byteTCToken == null || byteTCToken.length == 0) {
            throw new AsmException(Outcome.ACCESS_DENIED, "Empty Transaction confirmation token");
        }

        // calculate transaction content hash
        bTranscationHash = ((KsUafCryptoLayer) mCryptoLayer).hashData(transaction);

        // The token is a sequence of little-endian tag-length records that is read until no bytes
        // remain.
        ByteBuffer tcToken = ByteBuffer.wrap(byteTCToken);
        tcToken.order(ByteOrder.LITTLE_ENDIAN);

        // decode assertion
        while (tcToken.hasRemaining()) {

            // read tag and length
            TLVCommandEncoder.TagLength tl = TLVCommandEncoder.readTagAndLength(tcToken);
            // A negative length means the tag/length header could not be read and the whole token
            // is rejected.
            if (tl.length < 0)
                throw new AsmException(Outcome.PROTOCOL_ERROR, "Invalid TLV structure in TCT");

            switch (tl.tag) {

                // This tag's value is skipped by reading exactly one byte, whatever length the
                // header declared.
                case 10485:
                    tcToken.get();
                    break;

                // The length is checked against the remaining bytes so a truncated token fails
                // with PROTOCOL_ERROR instead of a buffer exception.
                case 10486:
                    if (tl.length > tcToken.remaining())
                        throw new AsmException(Outcome.PROTOCOL_ERROR, "Invalid TLV structure in TCT");
                    bTCContent = new byte[tl.length];
                    tcToken.get(bTCContent);
                    break;

                default:
                    throw new AsmException(Outcome.PROTOCOL_ERROR, "Uncnown tag in TC token");
            }
        }

        // The content must be the transaction hash followed by the final challenge, e.g. a 32-byte
        // hash and 32-byte challenge need 64 bytes, split at offset 32 and compared separately.
        if (bTCContent == null || bTCContent.length != (bTranscationHash.length + finalChallenge.length))
            throw new AsmException(Outcome.ACCESS_DENIED, "TCT content is empty or has invalid lengh ");

        byte[] bTCTokenTransactionHash = Arrays.copyOf(bTCContent, bTranscationHash.length);
        byte[] bTCTokenFinalChallenge = Arrays.copyOfRange(bTCContent, bTranscationHash.length, bTCContent.length);

        if (!Arrays.equals(bTCTokenTransactionHash, bTranscationHash))
            throw new AsmException(Outcome.ACCESS_DENIED, "TCT validation failed");

        if (!Arrays.equals(bTCTokenFinalChallenge, finalChallenge))
            throw new AsmException(Outcome.ACCESS_DENIED, "TCT validation failed");

        // The computed transaction hash is returned so the caller embeds it in the signed data.
        return bTranscationHash;
    }

    /////////////////////////// support method: end //////////////////////////////


    public static class AkUafInfo {
        /**
         * Values declared final are the same for every authenticator; the others are set by the
         * constructor from the descriptor and label table.
         */
        public final String assertionScheme = "UAFV1TLV";
        public long userVerification;
        public final short attestationType = 15880;
        public short keyProtection;
        public short matcherProtection;
        /**
         * Reset to 0 by the constructor when the descriptor has no transaction UI.
         */
        public short tcDisplay = 1;
        public short authenticatorType = 0;
        public short authenticationAlgorithm;
        public final byte maxKeyHandleNum = 16;
        public String aaid;
        public short pubKeyAlgAndEncoding;
        public String tcDisplayContentType = "text/plain"; // MIME
        public List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics = null;
    }

    /**
     * Immutable triple of the per-label values copied into AkUafInfo; the field order matches the
     * constructor arguments.
     */
    private static class LabelParams {
        private final short mKeyProtection;
        private final short mAuthenticationAlgorithm;
        private final short mPubKeyAlgAndEncoding;

        LabelParams(short keyProtection, short authAlg, short keyAlg) {
            mKeyProtection = keyProtection;
            mAuthenticationAlgorithm = authAlg;
            mPubKeyAlgAndEncoding = keyAlg;
        }
    }
}
