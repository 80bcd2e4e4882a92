/*
 * Packs the parts of a key handle into bytes and reads them back. encodeKeyHandle writes six
 * length-prefixed fields in a fixed order and decodeKeyHandle reads them in the same order, so
 * both must change together.
 */
package com.dorrotro.android.client.asm.authenticator;

import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.utils.Outcome;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Key handle of the KeyStore kernel. It is wrapped before it leaves the kernel.
 * Layout: each field as a 2 byte little endian length (0xFFFF for null) followed by its bytes.
 */
public class KeyHandle {
    /**
     * Arrays are stored as passed in, so the handle shares them with its creator.
     */
    public final byte[] mKHAccessToken;
    public final byte[] mUAuthPriv;
    public final boolean mSecondFactorOnly;
    public final byte[] mUsername;
    public final byte[] mUserId;
    public final byte[] mReserved;

    public KeyHandle(byte[] khAccessToken, byte[] uAuthPriv, boolean secondFactorOnly, byte[] username, byte[] userId, byte[] reserved) {
        mKHAccessToken = khAccessToken;
        mUAuthPriv = uAuthPriv;
        mSecondFactorOnly = secondFactorOnly;
        mUsername = username;
        mUserId = userId;
        mReserved = reserved;
    }

    public byte[] encodeKeyHandle() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The second-factor flag travels as its own one-byte field, 1 for true and 0 for false.
        for (byte[] field : new byte[][]{mKHAccessToken, mUAuthPriv, new byte[]{(byte) (mSecondFactorOnly ? 1 : 0)}, mUsername, mUserId, mReserved}) {
            // A 3-byte field is written as 03 00 followed by its bytes; a null field as FF FF with
            // no bytes.
            int length = field == null ? 0xFFFF : field.length;
            out.write(length & 0xFF);
            out.write((length >> 8) & 0xFF);
            if (field != null) {
                out.write(field, 0, field.length);
            }
        }
        return out.toByteArray();
    }

    public static KeyHandle decodeKeyHandle(byte[] data) {
        if (data == null) {
            throw new AsmException(Outcome.ACCESS_DENIED, "Key handle cannot be unwrapped");
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            byte[][] fields = new byte[6][];
            for (int i = 0; i < fields.length; i++) {
                // Masking makes the length unsigned, so FF FF reads as 65535 and marks a null
                // field.
                int length = buffer.getShort() & 0xFFFF;
                if (length != 0xFFFF) {
                    fields[i] = new byte[length];
                    buffer.get(fields[i]);
                }
            }
            // The flag is true only for a one-byte field holding 1.
            return new KeyHandle(fields[0], fields[1], fields[2] != null && fields[2].length == 1 && fields[2][0] == 1, fields[3], fields[4], fields[5]);
        } catch (BufferUnderflowException e) {
            // Input shorter than its length prefixes claim is reported as ACCESS_DENIED.
            throw new AsmException(Outcome.ACCESS_DENIED, "Invalid key handle", e);
        }
    }
}
