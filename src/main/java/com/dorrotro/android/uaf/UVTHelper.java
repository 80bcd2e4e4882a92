package com.dorrotro.android.uaf;

import android.util.Log;

import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Outcome;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

/**
 * UVTHelper class implements helper functions for constructing the UVT data structure.
 */
public class UVTHelper {
    public final String aaid;
    public final byte[] keyId;
    public byte[] userId = null;
    public byte[] uvi = null;
    public byte[] uvs = null;
    public int userVerificationMethod = 0;
    public byte matcherVersion = 0;

    /**
     * Constructor
     *
     * @param  aaid - Authenticator AAID (this is also part of the UVT).
     * @param  keyId - key id (this is also part of the UVT).
     */
    public UVTHelper(String aaid, byte[] keyId) {
        this.aaid = aaid;
        this.keyId = keyId;
    }

    /**
     * Returns UVT buffer as byte array
     *
     * @return UVT
     */
    public byte[] createUVT() {
        int fieldCount = 5;
        fieldCount += (this.userId == null) ? 0 : 1;
        fieldCount += (this.uvi == null) ? 0 : 1;
        fieldCount += (this.uvs == null) ? 0 : 1;

        int size = this.aaid.length() + ((this.userId == null) ? 0 : 16 * 2);
        size += this.keyId.length + 8;
        size += (this.uvi == null) ? 0 : this.uvi.length;
        size += (this.uvs == null) ? 0 : this.uvs.length;
        size += 1; //length of matcherProtectionReceipt

        size += fieldCount * 4;
        ByteBuffer uvt = ByteBuffer.allocate(size);
        uvt.order(ByteOrder.LITTLE_ENDIAN);
        //field-id aaid
        uvt.putShort((short) 0x6205);
        uvt.putShort((short) this.aaid.length());
        uvt.put(this.aaid.getBytes(Charsets.utf8Charset));

        if (this.userId != null && this.userId.length == 32) {
            //field-id userId
            uvt.putShort((short) 0x6207);
            uvt.putShort((short) this.userId.length);
            uvt.put(this.userId);
        }

        //field-id keyId
        uvt.putShort((short) 0x620A);
        uvt.putShort((short) this.keyId.length);
        uvt.put(this.keyId);

        if (this.uvi != null) {
            //field-id uvi
            uvt.putShort((short) 0x0103);
            uvt.putShort((short) this.uvi.length);
            uvt.put(this.uvi);
        }

        if (this.uvs != null) {
            //field-id uvs
            uvt.putShort((short) 0x0105);
            uvt.putShort((short) this.uvs.length);
            uvt.put(this.uvs);
        }

        //field-id counters (current timestamp in seconds)
        uvt.putShort((short) 0x620b);
        uvt.putShort((short) 4);
        int timestampInSeconds = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
        Log.i("Timestamp in seconds", String.valueOf(timestampInSeconds));
        uvt.putInt(timestampInSeconds);

        //field-id userVerificationMethod
        uvt.putShort((short) 0x6209);
        uvt.putShort((short) 4);
        uvt.putInt(this.userVerificationMethod);

        //field-id matcherProtectionReceipt
        uvt.putShort((short) 0x6208);
        uvt.putShort((short) 1);
        uvt.put(this.matcherVersion);

        return uvt.array();
    }

	/**
     * Sets the matcher version.
     *
     */
    public UVTHelper setMatcherVersion(byte version) {
    	this.matcherVersion = version;
    	return this;
    }

    /**
     * Sets the uvi.
	 * This is an opaque transform of identification data for the selected user.
     * @param  uvi - identification data
     */
    public UVTHelper setUVI(byte[] uvi) {
    	this.uvi = uvi;
    	return this;
    }

    /**
     * Sets the uvs
	 * This is an opaque transform of verification data for the selected user.
     * @param  uvs -  verification data
     */
    public UVTHelper setUVS(byte[] uvs) {
    	this.uvs = uvs;
    	return this;
    }

    /**
     * Sets user id
     * Opaque identifier of user after successful verification.
     * It is only written to the UVT if it is 32 bytes long.
     * @param  userId - user id
     */
    public UVTHelper setUserID(byte[] userId) {
    	this.userId = userId;
    	return this;
    }

    /**
     * Sets user verification method.
     *
     * @param  userVerificationMethod
     */
    public UVTHelper setUserVerificationMethod(int userVerificationMethod) {
    	this.userVerificationMethod = userVerificationMethod;
    	return this;
    }

    /**
     * Returns the user id.
     *
     * @return user id, null if the UVT has none
     */
    public byte[] getUserID() {
        return this.userId;
    }

    /**
     * Parses and checks a UVT made by {@link #createUVT()}.
     *
     * @param  uvt - UVT buffer
     * @return the UVT fields
     * @throws AsmException (ACCESS_DENIED) if the UVT is malformed or lacks the AAID or key id
     */
    public static UVTHelper verifyUVT(byte[] uvt) {
        String aaid = null;
        byte[] keyId = null;
        byte[] userId = null;
        byte[] uvi = null;
        byte[] uvs = null;
        int method = 0;
        byte version = 0;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(uvt);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            while (buffer.hasRemaining()) {
                int tag = buffer.getShort() & 0xFFFF;
                byte[] value = new byte[buffer.getShort() & 0xFFFF];
                buffer.get(value);
                switch (tag) {
                    case 0x6205: aaid = new String(value, Charsets.utf8Charset); break;
                    case 0x6207: userId = value; break;
                    case 0x620A: keyId = value; break;
                    case 0x0103: uvi = value; break;
                    case 0x0105: uvs = value; break;
                    case 0x6209: method = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt(); break;
                    case 0x6208: version = value[0]; break;
                    default: break;
                }
            }
        } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
            throw new AsmException(Outcome.ACCESS_DENIED, "Invalid UVT", e);
        }
        if (aaid == null || keyId == null) {
            throw new AsmException(Outcome.ACCESS_DENIED, "Invalid UVT");
        }
        return new UVTHelper(aaid, keyId).setUserID(userId).setUVI(uvi).setUVS(uvs)
                .setUserVerificationMethod(method).setMatcherVersion(version);
    }

}
