package com.dorrotro.android.client.asm.authenticator.matcherparams;

import android.content.Context;

import com.dorrotro.android.client.asm.core.ICryptoLayer;
import com.dorrotro.android.client.asm.sdk.IMatcher;

import java.security.Signature;

/**
 * Output of key store bound matchers: the match result and the unlocked Signature.
 */
public class KSMatcherOutParams extends IMatcher.MatcherOutParams implements ICryptoLayer.OutParams {
    private final Signature signature;
    private final byte[] userID;

    private KSMatcherOutParams(final IMatcher.RESULT matchResult, final Signature signature, final byte[] userID) {
        super(matchResult);
        this.signature = signature;
        this.userID = userID;
    }

    public Signature getSignature() {
        return signature;
    }

    public byte[] getUserID() {
        return userID;
    }

    /**
     * Builder of KSMatcherOutParams.
     */
    public static class KSMatcherOutParamsBuilder {
        private IMatcher.RESULT matchResult = IMatcher.RESULT.ERRORAUTH;
        private Signature authSignature;

        public KSMatcherOutParamsBuilder setMatchResult(final IMatcher.RESULT matchResult) {
            this.matchResult = matchResult;
            return this;
        }

        public KSMatcherOutParamsBuilder setAuthSignature(final Signature authSignature) {
            this.authSignature = authSignature;
            return this;
        }

        /**
         * @param context application context
         * @return the out params; key store matchers have no user id of their own
         */
        public KSMatcherOutParams createKSMatcherOutParams(final Context context) {
            return new KSMatcherOutParams(matchResult, authSignature, null);
        }
    }
}
