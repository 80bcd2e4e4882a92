/*
 * Converts authenticator commands, GetInfo data, stored counters and UAF assertions to and from
 * little-endian TLV bytes: a 2-byte tag, a 2-byte length, then the value. Encoders append elements
 * to a private Writer and end with wrap, which nests all bytes written so far under one outer tag,
 * such as a command tag or that tag with RESPONSE_FLAG set. Decoders walk a ByteBuffer with
 * readTagAndLength and readValue and skip tags they do not know, while findTag follows a path of
 * nested tags. Assertions take two steps: createKrd or createAuthSignData build the signed data,
 * then createRegAssertion or createSignAsertion add the signature.
 */
package com.dorrotro.android.uaf.asmcore;

import android.util.Base64;

import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.authenticator.KsUafAuthenticatorKernel;
import com.dorrotro.android.client.asm.core.uaf.AuthenticatorCore;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Outcome;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * TLV encoding of the UAF authenticator commands and of the UAFV1TLV assertions
 * (tags of the FIDO UAF Authenticator Commands and Registry of Predefined Values; little endian).
 */
public class TLVCommandEncoder {

    public static final int TAG_UAFV1_GETINFO_CMD = 0x3401;
    public static final int TAG_UAFV1_REGISTER_CMD = 0x3402;
    public static final int TAG_UAFV1_SIGN_CMD = 0x3403;
    public static final int TAG_UAFV1_DEREGISTER_CMD = 0x3404;
    /**
     * OR'd into a command tag to give its response tag, so register 0x3402 answers as 0x3602 and
     * GetInfo 0x3401 as 0x3601.
     */
    private static final int RESPONSE_FLAG = 0x0200;

    private static final int TAG_KEYHANDLE = 0x2801;
    private static final int TAG_USERNAME_AND_KEYHANDLE = 0x3802;
    private static final int TAG_USERVERIFY_TOKEN = 0x2803;
    private static final int TAG_APPID = 0x2804;
    private static final int TAG_KEYHANDLE_ACCESS_TOKEN = 0x2805;
    private static final int TAG_USERNAME = 0x2806;
    private static final int TAG_ATTESTATION_TYPE = 0x2807;
    private static final int TAG_STATUS_CODE = 0x2808;
    private static final int TAG_AUTHENTICATOR_METADATA = 0x2809;
    private static final int TAG_ASSERTION_SCHEME = 0x280A;
    private static final int TAG_TC_DISPLAY_CONTENT_TYPE = 0x280C;
    private static final int TAG_AUTHENTICATOR_INDEX = 0x280D;
    private static final int TAG_API_VERSION = 0x280E;
    private static final int TAG_AUTHENTICATOR_ASSERTION = 0x280F;
    private static final int TAG_TRANSACTION_CONTENT = 0x2810;
    private static final int TAG_AUTHENTICATOR_INFO = 0x3811;
    private static final int TAG_SUPPORTED_EXTENSION_ID = 0x2812;
    /** the transaction confirmation token of this ASM */
    private static final int TAG_TC_TOKEN = 0x28F4;
    /** wrapped authenticator data (counters) kept by the ASM */
    private static final int TAG_AK_ARGUMENT = 0x28F7;

    private static final int TAG_UAFV1_REG_ASSERTION = 0x3E01;
    private static final int TAG_UAFV1_AUTH_ASSERTION = 0x3E02;
    private static final int TAG_UAFV1_KRD = 0x3E03;
    private static final int TAG_UAFV1_SIGNED_DATA = 0x3E04;
    private static final int TAG_SIGNATURE = 0x2E06;
    private static final int TAG_ATTESTATION_BASIC_SURROGATE = 0x3E08;
    private static final int TAG_KEYID = 0x2E09;
    private static final int TAG_FINAL_CHALLENGE_HASH = 0x2E0A;
    private static final int TAG_AAID = 0x2E0B;
    private static final int TAG_PUB_KEY = 0x2E0C;
    private static final int TAG_COUNTERS = 0x2E0D;
    private static final int TAG_ASSERTION_INFO = 0x2E0E;
    private static final int TAG_AUTHENTICATOR_NONCE = 0x2E0F;
    private static final int TAG_TRANSACTION_CONTENT_HASH = 0x2E10;
    private static final int TAG_EXTENSION = 0x3E11;
    private static final int TAG_EXTENSION_ID = 0x2E13;
    private static final int TAG_EXTENSION_DATA = 0x2E14;

    /** Transaction confirmation token content: the TC token holds a version byte and the hashes */
    private static final int TAG_TCT_VERSION = 10485;
    /**
     * Written in decimal, unlike the other tags, and used only by createTcToken.
     */
    private static final int TAG_TCT_CONTENT = 10486;

    /**
     * Used only inside the counters blob of encodeAkConfig and parseAkConfig, never inside a
     * command message.
     */
    private static final int TAG_AK_REG_COUNTER = 0x6220;
    private static final int TAG_AK_SIGN_COUNTER = 0x6221;

    /**
     * Always the first two bytes of the assertion info built by assertionInfo.
     */
    private static final short AUTHENTICATOR_VERSION = 1;

    /**
     * Tag and length of a TLV element; length is -1 when the header is incomplete.
     */
    public static class TagLength {
        /**
         * Unsigned 16-bit value, 0 to 65535, because readTagAndLength masks the read short.
         */
        public int tag;
        /**
         * Unsigned 0 to 65535, or -1 when fewer than 4 header bytes were left; readValue rejects
         * -1.
         */
        public int length;
    }

    /**
     * Builds TLV structures.
     */
    private static class Writer {
        /**
         * Grows with every put or putRaw and is never reset, so each message needs its own Writer.
         */
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /**
         * Writes the tag and the length low byte first, then the value. A null value still yields
         * a header with length 0. Only two length bytes exist, so a value can describe at most
         * 65535 bytes. Example: put(0x2808, {0, 0}) appends 08 28 02 00 00 00.
         */
        Writer put(int tag, byte[] value) {
            int length = value == null ? 0 : value.length;
            out.write(tag & 0xFF);
            out.write((tag >> 8) & 0xFF);
            out.write(length & 0xFF);
            out.write((length >> 8) & 0xFF);
            if (value != null) {
                out.write(value, 0, length);
            }
            return this;
        }

        /**
         * Appends bytes that are already TLV-encoded, such as a KRD or an extension, with no
         * header of their own; null adds nothing.
         */
        Writer putRaw(byte[] value) {
            if (value != null) {
                out.write(value, 0, value.length);
            }
            return this;
        }

        /**
         * Puts all bytes collected so far into a fresh Writer as the value of tag and leaves this
         * Writer unchanged. Example: a 6-byte body wrapped in 0x3401 becomes 01 34 06 00 followed
         * by those 6 bytes.
         */
        byte[] wrap(int tag) {
            return new Writer().put(tag, out.toByteArray()).toByteArray();
        }

        byte[] toByteArray() {
            return out.toByteArray();
        }
    }

    /**
     * Any size other than 1 or 2 is treated as 4, and the value is cut to that width. Example:
     * le(2, 0x1234) gives {0x34, 0x12}.
     */
    private static byte[] le(int size, long value) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        switch (size) {
            case 1: b.put((byte) value); break;
            case 2: b.putShort((short) value); break;
            default: b.putInt((int) value); break;
        }
        return b.array();
    }

    /**
     * With fewer than 4 bytes left, it moves the position to the limit so hasRemaining loops stop,
     * and returns length -1 so the following readValue throws PROTOCOL_ERROR instead of reading a
     * partial header.
     */
    public static TagLength readTagAndLength(ByteBuffer buffer) {
        TagLength tl = new TagLength();
        if (buffer.remaining() < 4) {
            tl.length = -1;
            buffer.position(buffer.limit());
            return tl;
        }
        // Masking keeps tags and lengths above 0x7FFF positive, so switch cases and length checks
        // see the unsigned value.
        tl.tag = buffer.getShort() & 0xFFFF;
        tl.length = buffer.getShort() & 0xFFFF;
        return tl;
    }

    /**
     * Rejects a negative length or one longer than the bytes left, then copies the value and
     * advances the buffer past it.
     */
    private static byte[] readValue(ByteBuffer buffer, TagLength tl) {
        if (tl.length < 0 || tl.length > buffer.remaining()) {
            throw new AsmException(Outcome.PROTOCOL_ERROR, "Invalid TLV structure");
        }
        byte[] value = new byte[tl.length];
        buffer.get(value);
        return value;
    }

    /**
     * @param tlv  TLV data
     * @param path tags from the outermost to the wanted element
     * @return value of the first element found on the path, null if missing
     */
    public static byte[] findTag(byte[] tlv, int... path) {
        byte[] current = tlv;
        for (int tag : path) {
            ByteBuffer buffer = ByteBuffer.wrap(current).order(ByteOrder.LITTLE_ENDIAN);
            byte[] found = null;
            while (buffer.remaining() >= 4 && found == null) {
                TagLength tl = readTagAndLength(buffer);
                byte[] value = readValue(buffer, tl);
                if (tl.tag == tag) {
                    found = value;
                }
            }
            if (found == null) {
                return null;
            }
            current = found;
        }
        return current;
    }

    /////////////////////////// commands //////////////////////////////

    public static byte[] encodeRequest(AKProcessor.AKRequestParams p) {
        // The authenticator index is always written first as one byte. Null optional fields are
        // left out, and the whole body is finally wrapped in p.cmd, written as its low 16 bits.
        Writer w = new Writer();
        w.put(TAG_AUTHENTICATOR_INDEX, new byte[]{p.authenticatorIndex});
        if (p.appId != null) w.put(TAG_APPID, p.appId.getBytes(Charsets.utf8Charset));
        if (p.finalChallenge != null) w.put(TAG_FINAL_CHALLENGE_HASH, p.finalChallenge);
        if (p.userName != null) w.put(TAG_USERNAME, p.userName);
        // Only register commands carry an attestation type, written as 2 bytes even when it is 0.
        if (p.cmd == TAG_UAFV1_REGISTER_CMD) w.put(TAG_ATTESTATION_TYPE, le(2, p.attestationType));
        if (p.KHAccessToken != null) w.put(TAG_KEYHANDLE_ACCESS_TOKEN, p.KHAccessToken);
        if (p.userVerifyToken != null) w.put(TAG_USERVERIFY_TOKEN, p.userVerifyToken);
        if (p.transaction != null) w.put(TAG_TRANSACTION_CONTENT, p.transaction);
        if (p.transactionConfirmationToken != null) w.put(TAG_TC_TOKEN, p.transactionConfirmationToken);
        if (p.keyId != null) w.put(TAG_KEYID, p.keyId);
        if (p.keyHandles != null) {
            // One element per key handle in list order, which decodeRequest reads back into a list
            // in the same order.
            for (byte[] keyHandle : p.keyHandles) w.put(TAG_KEYHANDLE, keyHandle);
        }
        if (p.additionalAKArgument != null) w.put(TAG_AK_ARGUMENT, p.additionalAKArgument);
        return w.wrap(p.cmd);
    }

    /**
     * Takes the outer tag as the command without checking it against the known command tags, and
     * ignores any bytes after the outer element. An input shorter than 4 bytes, or 1 to 3 stray
     * bytes inside the body, ends in PROTOCOL_ERROR. When a single-valued tag repeats, the last
     * one wins, while key handles accumulate.
     */
    public static AKProcessor.AKRequestParams decodeRequest(byte[] request) {
        AKProcessor.AKRequestParams p = new AKProcessor.AKRequestParams();
        ByteBuffer outer = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        TagLength cmd = readTagAndLength(outer);
        p.cmd = cmd.tag;
        ByteBuffer buffer = ByteBuffer.wrap(readValue(outer, cmd)).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            TagLength tl = readTagAndLength(buffer);
            byte[] value = readValue(buffer, tl);
            switch (tl.tag) {
                case TAG_AUTHENTICATOR_INDEX: p.authenticatorIndex = value[0]; break;
                case TAG_APPID: p.appId = new String(value, Charsets.utf8Charset); break;
                case TAG_FINAL_CHALLENGE_HASH: p.finalChallenge = value; break;
                case TAG_USERNAME: p.userName = value; break;
                case TAG_ATTESTATION_TYPE: p.attestationType = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getShort(); break;
                case TAG_KEYHANDLE_ACCESS_TOKEN: p.KHAccessToken = value; break;
                case TAG_USERVERIFY_TOKEN: p.userVerifyToken = value; break;
                case TAG_TRANSACTION_CONTENT: p.transaction = value; break;
                case TAG_TC_TOKEN: p.transactionConfirmationToken = value; break;
                case TAG_KEYID: p.keyId = value; break;
                case TAG_KEYHANDLE:
                    if (p.keyHandles == null) p.keyHandles = new ArrayList<>();
                    p.keyHandles.add(value);
                    break;
                case TAG_AK_ARGUMENT: p.additionalAKArgument = value; break;
                default: break;
            }
        }
        return p;
    }

    /**
     * The status code is always first, as 2 bytes. r.regToBeStored and r.usernames are
     * dereferenced, so neither may be null. The body is wrapped in cmd with RESPONSE_FLAG set, for
     * example 0x3403 becomes 0x3603.
     */
    public static byte[] encodeResponse(AKProcessor.AKResponseParams r, short cmd) {
        Writer w = new Writer();
        w.put(TAG_STATUS_CODE, le(2, r.statusCode));
        if (r.assertion != null) w.put(TAG_AUTHENTICATOR_ASSERTION, r.assertion);
        if (r.regToBeStored.keyHandle != null) {
            // Stored key handles are unpadded URL-safe Base64 and are sent as raw bytes;
            // decodeResponse re-encodes them with the same flags, so the string survives a round
            // trip.
            w.put(TAG_KEYHANDLE, Base64.decode(r.regToBeStored.keyHandle, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        }
        // Each registration becomes one nested element holding a username element followed by a
        // key handle element.
        for (AuthenticatorCore.Username username : r.usernames) {
            w.put(TAG_USERNAME_AND_KEYHANDLE, new Writer()
                    .put(TAG_USERNAME, username.username.getBytes(Charsets.utf8Charset))
                    .put(TAG_KEYHANDLE, Base64.decode(username.keyHandle, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP))
                    .toByteArray());
        }
        if (r.additionalAKInfoToBeStored != null) w.put(TAG_AK_ARGUMENT, r.additionalAKInfoToBeStored);
        return w.wrap(cmd | RESPONSE_FLAG);
    }

    /**
     * The outer tag is read but not checked. The new AKResponseParams must already hold
     * regToBeStored and usernames, because both are used without being created here.
     */
    public static AKProcessor.AKResponseParams decodeResponse(byte[] response) {
        AKProcessor.AKResponseParams r = new AKProcessor.AKResponseParams();
        ByteBuffer outer = ByteBuffer.wrap(response).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer buffer = ByteBuffer.wrap(readValue(outer, readTagAndLength(outer))).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            TagLength tl = readTagAndLength(buffer);
            byte[] value = readValue(buffer, tl);
            switch (tl.tag) {
                case TAG_STATUS_CODE: r.statusCode = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getShort(); break;
                case TAG_AUTHENTICATOR_ASSERTION: r.assertion = value; break;
                case TAG_KEYHANDLE: r.regToBeStored.keyHandle = Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); break;
                case TAG_USERNAME_AND_KEYHANDLE:
                    // Both parts are looked up within the nested element. A missing username
                    // becomes an empty string.
                    byte[] name = findTag(value, TAG_USERNAME);
                    byte[] keyHandle = findTag(value, TAG_KEYHANDLE);
                    r.usernames.add(new AuthenticatorCore.Username(name == null ? "" : new String(name, Charsets.utf8Charset),
                            Base64.encodeToString(keyHandle, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), 0L));
                    break;
                case TAG_AK_ARGUMENT: r.additionalAKInfoToBeStored = value; break;
                default: break;
            }
        }
        return r;
    }

    /////////////////////////// GetInfo //////////////////////////////

    public static byte[] prepareGetInfoResponse(KsUafAuthenticatorKernel.AkUafInfo info) {
        // The metadata takes 2 + 1 + 4 + 2 + 2 + 2 + 2 = 15 bytes. userVerification is cut to its
        // low 32 bits, which parseGetInfoResponse reads back as unsigned.
        byte[] metadata = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(info.authenticatorType)
                .put(info.maxKeyHandleNum)
                .putInt((int) info.userVerification)
                .putShort(info.keyProtection)
                .putShort(info.matcherProtection)
                .putShort(info.tcDisplay)
                .putShort(info.authenticationAlgorithm)
                .array();
        // The index is fixed at 0. The uvm extension is always advertised, which matches the
        // extension that createUvmExtensionTlv builds.
        Writer authenticatorInfo = new Writer()
                .put(TAG_AUTHENTICATOR_INDEX, new byte[]{0})
                .put(TAG_AAID, info.aaid.getBytes(Charsets.utf8Charset))
                .put(TAG_AUTHENTICATOR_METADATA, metadata)
                .put(TAG_TC_DISPLAY_CONTENT_TYPE, info.tcDisplayContentType.getBytes(Charsets.utf8Charset))
                .put(TAG_ASSERTION_SCHEME, info.assertionScheme.getBytes(Charsets.utf8Charset))
                .put(TAG_ATTESTATION_TYPE, le(2, info.attestationType))
                .put(TAG_SUPPORTED_EXTENSION_ID, "fido.uaf.uvm".getBytes(Charsets.utf8Charset));
        // Status 0 and API version 1 are fixed, and the whole answer is wrapped in 0x3601.
        return new Writer()
                .put(TAG_STATUS_CODE, le(2, 0))
                .put(TAG_API_VERSION, new byte[]{1})
                .put(TAG_AUTHENTICATOR_INFO, authenticatorInfo.toByteArray())
                .wrap(TAG_UAFV1_GETINFO_CMD | RESPONSE_FLAG);
    }

    /**
     * Authenticator data of a GetInfo response.
     */
    public static class GetInfoData {
        /**
         * Filled by parseGetInfoResponse. A field whose tag is absent keeps its default, null or
         * 0. The key handle count in the metadata is not kept.
         */
        public String aaid;
        public short authenticatorType;
        public long userVerification;
        public short keyProtection;
        public short matcherProtection;
        public short tcDisplay;
        public short authenticationAlgorithm;
        public String tcDisplayContentType;
        public String assertionScheme;
        public short attestationType;
        public final ArrayList<String> supportedExtensionIDs = new ArrayList<>();
    }

    /**
     * The path only matches when the outer tag is exactly 0x3601 and the authenticator info sits
     * directly inside it. Only the first such element is read.
     */
    public static GetInfoData parseGetInfoResponse(byte[] response) {
        byte[] info = findTag(response, TAG_UAFV1_GETINFO_CMD | RESPONSE_FLAG, TAG_AUTHENTICATOR_INFO);
        if (info == null) {
            throw new AsmException(Outcome.PROTOCOL_ERROR, "GetInfo response without authenticator info");
        }
        GetInfoData data = new GetInfoData();
        ByteBuffer buffer = ByteBuffer.wrap(info).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            TagLength tl = readTagAndLength(buffer);
            byte[] value = readValue(buffer, tl);
            ByteBuffer v = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            switch (tl.tag) {
                case TAG_AAID: data.aaid = new String(value, Charsets.utf8Charset); break;
                case TAG_AUTHENTICATOR_METADATA:
                    data.authenticatorType = v.getShort();
                    // Skips the one-byte key handle count that prepareGetInfoResponse writes after
                    // the authenticator type.
                    v.get();
                    // The mask undoes the int cast, so a value with the top bit set comes back
                    // positive rather than negative.
                    data.userVerification = v.getInt() & 0xFFFFFFFFL;
                    data.keyProtection = v.getShort();
                    data.matcherProtection = v.getShort();
                    data.tcDisplay = v.getShort();
                    data.authenticationAlgorithm = v.getShort();
                    break;
                case TAG_TC_DISPLAY_CONTENT_TYPE: data.tcDisplayContentType = new String(value, Charsets.utf8Charset); break;
                case TAG_ASSERTION_SCHEME: data.assertionScheme = new String(value, Charsets.utf8Charset); break;
                case TAG_ATTESTATION_TYPE: data.attestationType = v.getShort(); break;
                case TAG_SUPPORTED_EXTENSION_ID: data.supportedExtensionIDs.add(new String(value, Charsets.utf8Charset)); break;
                default: break;
            }
        }
        return data;
    }

    /////////////////////////// authenticator data //////////////////////////////

    public static byte[] encodeAkConfig(AKProcessor.AkConfig akConfig) {
        // Two elements of 8 bytes each (4-byte header plus a 4-byte counter), 16 bytes in all,
        // with no outer wrapper.
        return new Writer()
                .put(TAG_AK_REG_COUNTER, le(4, akConfig.regCounter))
                .put(TAG_AK_SIGN_COUNTER, le(4, akConfig.signCounter))
                .toByteArray();
    }

    /**
     * Null data fails with FAILURE rather than PROTOCOL_ERROR. Each counter is looked up on its
     * own, so order does not matter, and a missing counter keeps the AkConfig default.
     */
    public static AKProcessor.AkConfig parseAkConfig(byte[] data) {
        AKProcessor.AkConfig akConfig = new AKProcessor.AkConfig();
        if (data == null) {
            throw new AsmException(Outcome.FAILURE, "Authenticator data cannot be unwrapped");
        }
        byte[] reg = findTag(data, TAG_AK_REG_COUNTER);
        byte[] sign = findTag(data, TAG_AK_SIGN_COUNTER);
        if (reg != null) akConfig.regCounter = ByteBuffer.wrap(reg).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (sign != null) akConfig.signCounter = ByteBuffer.wrap(sign).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return akConfig;
    }

    /////////////////////////// assertions //////////////////////////////

    /**
     * @return the "fido.uaf.uvm" extension: user verification method, key protection and matcher protection
     */
    public static byte[] createUvmExtensionTlv(KsUafAuthenticatorKernel.AkUafInfo info) {
        // The data holds 4 bytes of user verification plus 2 each for key protection and matcher
        // protection. With the 12-byte ID this gives a complete 32-byte element, ready for the
        // extensions argument of createKrd or createAuthSignData, which append it with putRaw.
        byte[] uvm = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int) info.userVerification)
                .putShort(info.keyProtection)
                .putShort(info.matcherProtection)
                .array();
        return new Writer()
                .put(TAG_EXTENSION_ID, "fido.uaf.uvm".getBytes(Charsets.utf8Charset))
                .put(TAG_EXTENSION_DATA, uvm)
                .wrap(TAG_EXTENSION);
    }

    /**
     * The result is 5 bytes (version 2, mode 1, algorithm 2), or 7 when the public key encoding is
     * added. Only registration adds that encoding.
     */
    private static byte[] assertionInfo(KsUafAuthenticatorKernel.AkUafInfo info, byte authenticationMode, boolean withPublicKeyAlg) {
        ByteBuffer b = ByteBuffer.allocate(withPublicKeyAlg ? 7 : 5).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(AUTHENTICATOR_VERSION)
                .put(authenticationMode)
                .putShort(info.authenticationAlgorithm);
        if (withPublicKeyAlg) {
            b.putShort(info.pubKeyAlgAndEncoding);
        }
        return b.array();
    }

    /**
     * @return TAG_UAFV1_KRD with AAID, assertion info, final challenge hash, KeyID (hash of the key handle), counters, public key and extensions
     */
    public static byte[] createKrd(AKProcessor.AKRequestParams params, KsUafAuthenticatorKernel.AkUafInfo info, AKProcessor.AkConfig akConfig,
                                   byte[] keyId, byte[] publicKey, byte[] extensions) {
        // Mode 1 is fixed for registration. The counters take 8 bytes, sign counter first, then
        // registration counter. A null finalChallenge still yields an empty element, and the
        // extensions go raw after the public key, inside the KRD.
        return new Writer()
                .put(TAG_AAID, info.aaid.getBytes(Charsets.utf8Charset))
                .put(TAG_ASSERTION_INFO, assertionInfo(info, (byte) 1, true))
                .put(TAG_FINAL_CHALLENGE_HASH, params.finalChallenge)
                .put(TAG_KEYID, keyId)
                .put(TAG_COUNTERS, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(akConfig.signCounter).putInt(akConfig.regCounter).array())
                .put(TAG_PUB_KEY, publicKey)
                .putRaw(extensions)
                .wrap(TAG_UAFV1_KRD);
    }

    /**
     * krd must already be the wrapped output of createKrd, since it is appended raw. The signature
     * sits inside a basic surrogate attestation element, which is the layout
     * getKeyIdFromRegAssertion expects.
     */
    public static byte[] createRegAssertion(byte[] krd, byte[] signature) {
        return new Writer()
                .putRaw(krd)
                .putRaw(new Writer().put(TAG_SIGNATURE, signature).wrap(TAG_ATTESTATION_BASIC_SURROGATE))
                .wrap(TAG_UAFV1_REG_ASSERTION);
    }

    /**
     * @return TAG_UAFV1_SIGNED_DATA with AAID, assertion info, nonce, final challenge hash, transaction hash, KeyID, counter and extensions
     */
    public static byte[] createAuthSignData(AKProcessor.AKRequestParams params, KsUafAuthenticatorKernel.AkUafInfo info, AKProcessor.AkConfig akConfig,
                                            byte[] keyId, byte[] nonce, byte[] transactionHash, byte[] extensions) {
        // The mode is 2 when a transaction hash is given, otherwise 1. A null hash still writes an
        // empty hash element, since put accepts null. Only the 4-byte sign counter is included.
        return new Writer()
                .put(TAG_AAID, info.aaid.getBytes(Charsets.utf8Charset))
                .put(TAG_ASSERTION_INFO, assertionInfo(info, (byte) (transactionHash != null ? 2 : 1), false))
                .put(TAG_AUTHENTICATOR_NONCE, nonce)
                .put(TAG_FINAL_CHALLENGE_HASH, params.finalChallenge)
                .put(TAG_TRANSACTION_CONTENT_HASH, transactionHash)
                .put(TAG_KEYID, keyId)
                .put(TAG_COUNTERS, le(4, akConfig.signCounter))
                .putRaw(extensions)
                .wrap(TAG_UAFV1_SIGNED_DATA);
    }

    /**
     * signedData is appended raw, and the signature follows directly, with no attestation wrapper
     * as in registration.
     */
    public static byte[] createSignAsertion(byte[] signedData, byte[] signature) {
        return new Writer()
                .putRaw(signedData)
                .put(TAG_SIGNATURE, signature)
                .wrap(TAG_UAFV1_AUTH_ASSERTION);
    }

    /**
     * @return the KeyID in a registration assertion, null if missing
     */
    public static byte[] getKeyIdFromRegAssertion(byte[] assertion) {
        // Follows the createRegAssertion layout: assertion, then KRD, then KeyID. It returns null
        // if any level is missing.
        return findTag(assertion, TAG_UAFV1_REG_ASSERTION, TAG_UAFV1_KRD, TAG_KEYID);
    }

    /**
     * @return the transaction confirmation token over the transaction content hash and the final challenge hash
     */
    public static byte[] createTcToken(byte[] transactionHash, byte[] finalChallenge) {
        // Both arrays must be non-null. Example: two 32-byte hashes give 64 bytes of content and a
        // token of 5 + 68 = 73 bytes, with no outer wrapper.
        byte[] content = new byte[transactionHash.length + finalChallenge.length];
        System.arraycopy(transactionHash, 0, content, 0, transactionHash.length);
        System.arraycopy(finalChallenge, 0, content, transactionHash.length, finalChallenge.length);
        return new Writer()
                .put(TAG_TCT_VERSION, new byte[]{1})
                .put(TAG_TCT_CONTENT, content)
                .toByteArray();
    }
}
