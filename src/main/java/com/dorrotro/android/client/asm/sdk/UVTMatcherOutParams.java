package com.dorrotro.android.client.asm.sdk;

import java.security.Signature;

/**
 * Output of matchers that return a user verification token (UVT).
 */
public class UVTMatcherOutParams extends IMatcher.MatcherOutParams {
    private final byte[] userID;
    private final Signature signature;
    private final byte[] uvt;

    public UVTMatcherOutParams(final IMatcher.RESULT matchResult, final byte[] userID, final Signature signature, final byte[] uvt) {
        super(matchResult);
        this.userID = userID;
        this.signature = signature;
        this.uvt = uvt;
    }

    public byte[] getUserID() {
        return userID;
    }

    public Signature getSignature() {
        return signature;
    }

    /**
     * @return the user verification token, null if the user was not verified
     */
    public byte[] getUVT() {
        return uvt;
    }
}
