/*
 * Contract between the ASM and a user verification matcher, plus the parameter and result types
 * passed across it. Callers fill a MatcherInParams through chained setters, call register or
 * authenticate, and read a RESULT from the returned MatcherOutParams; settings uses its own in and
 * out pair built through constructors. getMatcherDefinedParamsClassList names the subclasses a
 * matcher uses for these four roles, and RESULT maps each matcher result to an Outcome. An
 * IAntiHammeringCallback, carried in the in params, holds the failure count and lockout state
 * across calls.
 */
package com.dorrotro.android.client.asm.sdk;

import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Outcome;

import java.util.List;

/**
 * A matcher verifies the user (PIN, fingerprint, biometrics). Implementations are constructed
 * with (Context, ProtocolType).
 */
public interface IMatcher {

    /**
     * Result of a matcher operation.
     */
    enum RESULT {
        /**
         * Each result carries one Outcome; SUCCESS maps to Outcome.SUCCESS and a failed match,
         * ERRORAUTH, to ACCESS_DENIED.
         */
        SUCCESS(Outcome.SUCCESS),
        ERRORAUTH(Outcome.ACCESS_DENIED),
        CANCEL(Outcome.CANCELED),
        SYSTEM_CANCELED(Outcome.SYSTEM_CANCELED),
        TIMEOUT(Outcome.USER_NOT_RESPONSIVE),
        USER_LOCKOUT(Outcome.USER_LOCKOUT),
        USER_NOT_ENROLLED(Outcome.USER_NOT_ENROLLED),
        AUTHENTICATOR_UNAVAILABLE(Outcome.AUTHENTICATOR_UNAVAILABLE),
        KEY_DISAPPEARED_PERMANENTLY(Outcome.KEY_DISAPPEARED_PERMANENTLY),
        FALLBACK(Outcome.FALLBACK);

        private final Outcome outcome;

        RESULT(final Outcome outcome) {
            this.outcome = outcome;
        }

        /**
         * @param result matcher result, null counts as a failed match
         * @return the outcome of the result
         */
        public static Outcome fromResult(final RESULT result) {
            // A null result is treated as ERRORAUTH, so fromResult(null) gives ACCESS_DENIED
            // rather than throwing.
            return result == null ? ERRORAUTH.outcome : result.outcome;
        }
    }

    /**
     * Enrollment state of the user with the matcher.
     */
    enum EnrollState {
        ENROLLED,
        NOT_ENROLLED,
        UNAVAILABLE
    }

    /**
     * Extension handed to the matcher (id, data as base64url, fail_if_unknown).
     */
    class Extension {
        /**
         * Fields are final and set only in the constructor; data is kept as the string it was
         * given.
         */
        public final String id;
        public final String data;
        public final boolean fail_if_unknown;

        public Extension(final String id, final String data, final boolean fail_if_unknown) {
            this.id = id;
            this.data = data;
            this.fail_if_unknown = fail_if_unknown;
        }
    }

    /**
     * Anti-hammering callback: counts the failed matches and locks the user out.
     */
    abstract class IAntiHammeringCallback implements com.dorrotro.android.client.utils.IAntiHammeringCallback {
        /**
         * Limits are set through the chaining setters below, which return this so a caller can
         * configure and query in one expression, e.g. PinManager sets 5 attempts, a 60 s lockout
         * and 0 probation before calling getLockedState; the counting methods are left to
         * subclasses.
         */
        protected int mMaxFalseAttempts;
        protected long mLockoutPeriod;
        protected long mProbationPeriod;
        protected ITimeProvider mTimeProvider;

        public IAntiHammeringCallback setMaxFalseAttempts(final int maxFalseAttempts) {
            mMaxFalseAttempts = maxFalseAttempts;
            return this;
        }

        public IAntiHammeringCallback setLockoutPeriod(final long lockoutPeriod) {
            mLockoutPeriod = lockoutPeriod;
            return this;
        }

        public IAntiHammeringCallback setProbationPeriod(final long probationPeriod) {
            mProbationPeriod = probationPeriod;
            return this;
        }

        /**
         * @return number of failed attempts
         */
        public abstract int getFailedCount();

        /**
         * @return remaining seconds of the lockout, 0 if not locked
         */
        public abstract long getLockedState();

        /**
         * @return true if the user is locked out now
         */
        public abstract boolean incrementFailedCount();

        public abstract boolean resetFailedCount();
    }

    /**
     * Classes of the parameters the matcher takes and returns.
     */
    class MatcherDefinedParamsClassList {
        /**
         * Each field is a class object whose bound keeps it a subclass of the matching base type,
         * e.g. KSMatcherInParams for inParams.
         */
        public final Class<? extends MatcherInParams> inParams;
        public final Class<? extends MatcherOutParams> outParams;
        public final Class<? extends MatcherSettingsInParams> settingsInParams;
        public final Class<? extends MatcherSettingsOutParams> settingsOutParams;

        public MatcherDefinedParamsClassList(Class<? extends MatcherInParams> inParams,
                                             Class<? extends MatcherOutParams> outParams,
                                             Class<? extends MatcherSettingsInParams> settingsInParams,
                                             Class<? extends MatcherSettingsOutParams> settingsOutParams) {
            this.inParams = inParams;
            this.outParams = outParams;
            this.settingsInParams = settingsInParams;
            this.settingsOutParams = settingsOutParams;
        }
    }

    /**
     * Input of register and authenticate.
     */
    class MatcherInParams {
        /**
         * All inputs are mutable and null until set; the setters neither validate nor copy, so a
         * finalChallenge array passed in is the same one read back.
         */
        protected ActivityProxy callerActivityProxy;
        protected List<Extension> extensions;
        protected String aaid;
        protected String callerId;
        protected String appId;
        protected String keyId;
        /**
         * Callback the matcher can use to count failures; null when the caller sets none.
         */
        protected IAntiHammeringCallback antiHammeringCallback;
        protected byte[] finalChallenge;
        protected String transText;
        /**
         * customUI is an untyped Object; its meaning is left to the matcher that reads it.
         */
        protected Object customUI;

        public ActivityProxy getCallerActivityProxy() {
            return callerActivityProxy;
        }

        public List<Extension> getExtensions() {
            return extensions;
        }

        public String getAAID() {
            return aaid;
        }

        public String getCallerId() {
            return callerId;
        }

        public String getAppId() {
            return appId;
        }

        public String getKeyId() {
            return keyId;
        }

        public IAntiHammeringCallback getAntiHammeringCallback() {
            return antiHammeringCallback;
        }

        public byte[] getFinalChallenge() {
            return finalChallenge;
        }

        public String getTransText() {
            return transText;
        }

        public Object getCustomUI() {
            return customUI;
        }

        /**
         * Each setter returns this as MatcherInParams; subclasses override to return their own
         * type so chains keep the subclass setters.
         */
        public MatcherInParams setCallerActivity(final ActivityProxy callerActivityProxy) {
            this.callerActivityProxy = callerActivityProxy;
            return this;
        }

        public MatcherInParams setExtensions(final List<Extension> extensions) {
            this.extensions = extensions;
            return this;
        }

        public MatcherInParams setAAID(final String aaid) {
            this.aaid = aaid;
            return this;
        }

        public MatcherInParams setCallerId(final String callerId) {
            this.callerId = callerId;
            return this;
        }

        public MatcherInParams setAppId(final String appId) {
            this.appId = appId;
            return this;
        }

        public MatcherInParams setKeyId(final String keyId) {
            this.keyId = keyId;
            return this;
        }

        public MatcherInParams setAntihammeringCallback(final IAntiHammeringCallback antiHammeringCallback) {
            this.antiHammeringCallback = antiHammeringCallback;
            return this;
        }

        public MatcherInParams setFinalChallenge(final byte[] finalChallenge) {
            this.finalChallenge = finalChallenge;
            return this;
        }

        public MatcherInParams setTransText(final String transText) {
            this.transText = transText;
            return this;
        }

        public MatcherInParams setCustomUI(final Object customUI) {
            this.customUI = customUI;
            return this;
        }
    }

    /**
     * Output of register and authenticate.
     */
    class MatcherOutParams {
        /**
         * Set once in the constructor; the result cannot change after creation.
         */
        protected final RESULT matchResult;

        public MatcherOutParams(final RESULT matchResult) {
            this.matchResult = matchResult;
        }

        public RESULT getMatchResult() {
            return matchResult;
        }
    }

    /**
     * Input of settings.
     */
    class MatcherSettingsInParams {
        /**
         * Unlike MatcherInParams, these inputs are final and given only through the constructor.
         */
        protected final String aaid;
        protected final ActivityProxy callerActivityProxy;
        protected final IAntiHammeringCallback antiHammeringCallback;

        /**
         * No argument is checked, so any of them may be null.
         */
        public MatcherSettingsInParams(final String aaid, final ActivityProxy callerActivityProxy,
                                       final IAntiHammeringCallback antiHammeringCallback) {
            this.aaid = aaid;
            this.callerActivityProxy = callerActivityProxy;
            this.antiHammeringCallback = antiHammeringCallback;
        }

        public String getAAID() {
            return aaid;
        }

        public ActivityProxy getCallerActivityProxy() {
            return callerActivityProxy;
        }

        public IAntiHammeringCallback getAntiHammeringCallback() {
            return antiHammeringCallback;
        }
    }

    /**
     * Output of settings.
     */
    class MatcherSettingsOutParams {
        /**
         * Result of the settings call, fixed at construction.
         */
        protected final RESULT result;

        public MatcherSettingsOutParams(final RESULT result) {
            this.result = result;
        }

        public RESULT getResult() {
            return result;
        }
    }

    /**
     * Returns a MatcherOutParams whose match result tells whether the user was verified;
     * KSMatcherOutParams is one subclass that also carries a Signature.
     */
    MatcherOutParams authenticate(MatcherInParams inParams);

    /**
     * Returns nothing; how a running register or authenticate ends after cancel is up to the
     * implementation.
     */
    void cancel();

    MatcherDefinedParamsClassList getMatcherDefinedParamsClassList();

    EnrollState isUserEnrolled();

    boolean isUserIDValid(byte[] userId);

    /**
     * Takes the same MatcherInParams type as authenticate and returns the same MatcherOutParams
     * type.
     */
    MatcherOutParams register(MatcherInParams inParams);

    /**
     * Takes the constructor-built MatcherSettingsInParams and returns a MatcherSettingsOutParams
     * holding one RESULT.
     */
    MatcherSettingsOutParams settings(MatcherSettingsInParams inParams);
}
