/*
 * Input parameters for matchers bound to the Android key store, adding a java.security.Signature
 * to the common matcher inputs. The overrides only narrow the return type to KSMatcherInParams so
 * a builder chain keeps access to setSignatureObject; setAAID, setCallerId, setAppId and setKeyId
 * are not overridden and return the base type, so call them last in a chain.
 */
package com.dorrotro.android.client.asm.authenticator.matcherparams;

import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.ActivityProxy;

import java.security.Signature;
import java.util.List;

/**
 * Input of key store bound matchers: carries the Signature that the user verification unlocks.
 */
public class KSMatcherInParams extends IMatcher.MatcherInParams {
    /**
     * Signature object handed to the matcher; stays null until setSignatureObject is called.
     */
    private Signature signatureObject;

    public Signature getSignatureObject() {
        return signatureObject;
    }

    public KSMatcherInParams setSignatureObject(final Signature signatureObject) {
        this.signatureObject = signatureObject;
        return this;
    }

    /**
     * Delegates to the base setter, then returns this with the narrower type.
     */
    @Override
    public KSMatcherInParams setCustomUI(final Object customUI) {
        super.setCustomUI(customUI);
        return this;
    }

    @Override
    public KSMatcherInParams setAntihammeringCallback(final IMatcher.IAntiHammeringCallback antiHammeringCallback) {
        super.setAntihammeringCallback(antiHammeringCallback);
        return this;
    }

    @Override
    public KSMatcherInParams setFinalChallenge(final byte[] finalChallenge) {
        super.setFinalChallenge(finalChallenge);
        return this;
    }

    @Override
    public KSMatcherInParams setTransText(final String transText) {
        super.setTransText(transText);
        return this;
    }

    @Override
    public KSMatcherInParams setCallerActivity(final ActivityProxy callerActivityProxy) {
        super.setCallerActivity(callerActivityProxy);
        return this;
    }

    @Override
    public KSMatcherInParams setExtensions(final List<IMatcher.Extension> extensions) {
        super.setExtensions(extensions);
        return this;
    }
}
