/*
 * Runs FIDO registration and authentication through the Android system biometric prompt and
 * returns the outcome as matcher output parameters. Both register and authenticate go through
 * awaitBiometricResult, which posts showPrompt to the main looper and then blocks the calling
 * thread on the semaphore of a fresh BiometricResult shared with the prompt callback. showPrompt
 * picks the prompt text and confirmation setting from the request's extensions. The strong and
 * weak subclasses differ only in isStrongBiometric, which decides whether the prompt is bound to a
 * Signature, which authenticators are allowed, and how enrollment is checked.
 */
package com.dorrotro.android.client.asm.authui.fps;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.asm.authenticator.matcherparams.KSMatcherInParams;
import com.dorrotro.android.client.asm.authenticator.matcherparams.KSMatcherOutParams;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;

import java.security.InvalidParameterException;
import java.security.Signature;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Base Native Biometric implementation of IMatcher for API 28 and up
 */
@SuppressLint("MissingPermission")
@TargetApi(28)
public abstract class BiometricMatcher implements IMatcher {

    /**
     * Application context
     */
    private final Context context;

    /**
     * @param appContext Application context
     * @param pt FIDO communication protocol
     */
    public BiometricMatcher(Context appContext, ProtocolType pt) {
        context = appContext;
    }

    /**
     * Shows the prompt on the main thread and blocks the caller until the callback releases a
     * permit on the result's semaphore. It must not run on the main looper thread: the posted
     * prompt could then never run while acquire waits.
     */
    @SuppressWarnings("SameParameterValue")
    private BiometricResult awaitBiometricResult(MatcherInParams keyMatcherInparams, boolean registering) {
        // Checked before anything is posted, so a request with no activity fails at once instead
        // of waiting on a prompt that cannot appear.
        if (!keyMatcherInparams.getCallerActivityProxy().hasActivity()) {
            throw new IllegalArgumentException("Caller Activity is required for openning Biometric UI");
        }

        // A new result and callback for each call keeps concurrent or repeated requests from
        // sharing a semaphore or a signature.
        var biometricResult = new BiometricResult();
        var callback = new BiometricAuthenticationCallback(biometricResult);

        // Posting hands prompt creation to the main thread, leaving this thread free to block on
        // the semaphore below.
        new Handler(context.getMainLooper()).post(() -> showPrompt(callback, registering, keyMatcherInparams));

        try {
            biometricResult.semaphore.acquire();
        } catch (InterruptedException e) {
            // An interrupted wait cancels the prompt that is still showing before rethrowing, so
            // it does not stay on screen with no one waiting.
            callback.getCancellationSignal().cancel();
            throw new IllegalStateException("Problem during wait", e);
        }
        return biometricResult;
    }

    @Override
    public boolean isUserIDValid(byte[] uid) {
        return true;
    }

    @Override
    public IMatcher.MatcherOutParams authenticate(IMatcher.MatcherInParams keyMatcherInparams) {
        if (keyMatcherInparams == null) {
            throw new InvalidParameterException("Invalid KeyMatcherInparams");
        }
        var result = awaitBiometricResult(keyMatcherInparams, false);

        // If the callback did not fill the result, it keeps its defaults: ERRORAUTH with a null
        // signature.
        return new KSMatcherOutParams.KSMatcherOutParamsBuilder()
                .setAuthSignature(result.authSignature)
                .setMatchResult(result.matchResult)
                .createKSMatcherOutParams(context);
    }

    @Override
    public void cancel() {
    }

    @Override
    public MatcherDefinedParamsClassList getMatcherDefinedParamsClassList() {
        // The same KS in and out parameter classes serve both register and authenticate.
        return new MatcherDefinedParamsClassList(KSMatcherInParams.class,
                KSMatcherOutParams.class,
                MatcherSettingsInParams.class,
                MatcherSettingsOutParams.class);
    }

    @Override
    public IMatcher.MatcherOutParams register(IMatcher.MatcherInParams keyMatcherInparams) {
        Logger.i("BiometricMatcher", "Creating Protected Key");
        if (keyMatcherInparams == null) {
            throw new InvalidParameterException("Invalid KeyMatcherInparams");
        }

        var result = awaitBiometricResult(keyMatcherInparams, true);

        return new KSMatcherOutParams.KSMatcherOutParamsBuilder()
                .setAuthSignature(result.authSignature)
                .setMatchResult(result.matchResult)
                .createKSMatcherOutParams(context);
    }

    @Override
    public IMatcher.MatcherSettingsOutParams settings(IMatcher.MatcherSettingsInParams ksSettingsInparams) {
        return new MatcherSettingsOutParams(IMatcher.RESULT.ERRORAUTH);
    }

    /**
     * Returns simplified UserEnroll status. The Enumeration contains only part of
     * the values .
     *
     * @return state instance.
     */
    @Override
    public IMatcher.EnrollState isUserEnrolled() {
        // On API 30 and up the enrollment query names the authenticator class this matcher uses.
        // Only BIOMETRIC_ERROR_NONE_ENROLLED maps to NOT_ENROLLED; any other code, including
        // hardware errors, is reported as ENROLLED.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            int authMethods = BiometricManager.Authenticators.BIOMETRIC_WEAK;
            if (isStrongBiometric()) authMethods = BiometricManager.Authenticators.BIOMETRIC_STRONG;
            return (context.getSystemService(BiometricManager.class).canAuthenticate(authMethods) == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)?IMatcher.EnrollState.NOT_ENROLLED:IMatcher.EnrollState.ENROLLED;
        }
        // API 29 has only the no-argument canAuthenticate, so weak and strong matchers get the
        // same answer.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            return (context.getSystemService(BiometricManager.class).canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)?IMatcher.EnrollState.NOT_ENROLLED:IMatcher.EnrollState.ENROLLED;
        }

        // Below API 29 the weak matcher does no check and always reports ENROLLED.
        if (!isStrongBiometric())return IMatcher.EnrollState.ENROLLED;

        // The strong matcher below API 29 needs both detected fingerprint hardware and at least
        // one enrolled fingerprint.
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);

        return (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints())?IMatcher.EnrollState.ENROLLED:IMatcher.EnrollState.NOT_ENROLLED;
    }

    /**
     * Decides whether the prompt carries a CryptoObject, whether API 30+ limits it to
     * BIOMETRIC_STRONG, and how isUserEnrolled checks enrollment.
     */
    protected abstract boolean isStrongBiometric();

    private void showPrompt(BiometricAuthenticationCallback cb, boolean registering, IMatcher.MatcherInParams keyMatcherInparams){
        cb.startTimer();

        BiometricPrompt.Builder builder =
                new BiometricPrompt.Builder(context)
                        .setTitle(UiConfig.getText(context, UIConfigTags.LEVELS_FINGERPRINT_VIEW, "native_biometric_title", R.string.nnl_asm_native_fps_bm_title));

        // The text comes from the first "dorrotro.prompt" extension. If that is absent or decodes
        // to an empty string, a configured default for registration, sign-in or transaction is
        // used instead.
        String prompt = null;
        if (keyMatcherInparams.getExtensions() != null) {

            for (Extension extension : keyMatcherInparams.getExtensions()) {
                if(extension.id.equals("dorrotro.prompt")) {
                    // The extension data is URL-safe Base64 without padding, and the decoded bytes
                    // become a String in the platform default charset.
                    prompt = new String(Base64.decode(extension.data,Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
                    break;
                }
            }
        }
        if(null == prompt || prompt.isEmpty()) {
            if(registering) {
                prompt = UiConfig.getText(context, UIConfigTags.LEVELS_FIDO_VIEW, "method_message_register", R.string.nnl_asmsdk_uaf_reg_default_prompt);
            } else {
                // When no transaction text is present, this is treated as a plain sign-in rather
                // than a transaction confirmation.
                if (keyMatcherInparams.getTransText() == null) {
                    prompt = UiConfig.getText(context, UIConfigTags.LEVELS_METHODS_VIEW, "method_message_sign_in", R.string.nnl_asmsdk_uaf_auth_default_prompt);
                } else {
                    prompt = UiConfig.getText(context, UIConfigTags.LEVELS_METHODS_VIEW, "method_message_transaction", R.string.nnl_asmsdk_uaf_trans_default_prompt);
                }
            }
        }

        // The negative button sends USER_CANCELED through the same error path as the system's own
        // errors, so cancelling ends the wait like any failed attempt.
        BiometricPrompt.Builder finalBuilder = builder.setDescription(prompt)
                .setNegativeButton(context.getString(R.string.nnl_asm_native_fps_cancel),
                        context.getMainExecutor(),
                        (dialogInterface, i) -> cb.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Canceled by user"));

        // Disable the biometric confirmation step when the options extension turns it off
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only the first "dorrotro.auth.biometric_options" extension is read; the break below
            // stops the scan even when its data is null.
            List<Extension> exts = keyMatcherInparams.getExtensions();

            if (exts != null && exts.size() != 0) {
                for (Extension e : exts) {
                    if (e.id.equals("dorrotro.auth.biometric_options")) {
                        if (e.data != null) {
                            // The data must hold a JSON object; text that is not a JSON object
                            // throws while the prompt is being built.
                            JsonObject ebd = JsonParser.parseString(new String(e.data)).getAsJsonObject();

                            // setConfirmationRequired is called only when the key is present and
                            // false. For example, {"confirmationRequired":false} turns
                            // confirmation off, while true or a missing key leaves the builder's
                            // default.
                            if(!ebd.has("confirmationRequired") || !ebd.get("confirmationRequired").getAsBoolean()) {
                                if (ebd.has("confirmationRequired")) {
                                    finalBuilder.setConfirmationRequired(ebd.get("confirmationRequired").getAsBoolean());
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }

        // setAllowedAuthenticators exists from API 30. The weak matcher does not call it, so the
        // platform default applies.
        if (Build.VERSION.SDK_INT >= 30) {
            if (isStrongBiometric()) {
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            }
        }

        BiometricPrompt bp = builder.build();

        if (isStrongBiometric()) {
            // A strong request must arrive as KSMatcherInParams carrying a Signature. Wrapping it
            // in a CryptoObject ties the signature's use to a successful biometric match.
            bp.authenticate(new BiometricPrompt.CryptoObject(((KSMatcherInParams) keyMatcherInparams).getSignatureObject()), cb.getCancellationSignal(), context.getMainExecutor(), cb);
        } else {
            // Without a CryptoObject the weak prompt yields no signature, so authSignature stays
            // null in the result.
            bp.authenticate(cb.getCancellationSignal(), context.getMainExecutor(), cb);
        }
    }

    /**
     * Biometric matcher result structure
     */
    static class BiometricResult {

        /**
         * Biometric result
         */
        IMatcher.RESULT matchResult = IMatcher.RESULT.ERRORAUTH;

        /**
         * Signature (StrongBiometrics only)
         */
        Signature authSignature = null;

        /**
         * Released once the prompt has delivered a result
         */
        final Semaphore semaphore = new Semaphore(0, true);
    }

    /**
     * WeakBiometrics matcher
     */
    public static class WeakMatcher extends BiometricMatcher {

        /**
         * @param appContext Application context
         * @param pt FIDO communication protocol
         */
        public WeakMatcher(Context appContext, ProtocolType pt) {
            // The protocol type is passed through unchanged to the base constructor.
            super(appContext, pt);
        }

        @Override
        protected boolean isStrongBiometric() {
            // Weak matchers use a plain prompt, the default authenticators, and a lenient
            // enrollment check below API 29.
            return false;
        }
    }

    /**
     * StrongBiometrics matcher
     */
    public static class StrongMatcher extends BiometricMatcher {

        /**
         * @param appContext Application context
         * @param pt FIDO communication protocol
         */
        public StrongMatcher(Context appContext, ProtocolType pt) {
            // The protocol type is passed through unchanged to the base constructor.
            super(appContext, pt);
        }

        @Override
        protected boolean isStrongBiometric() {
            // Strong matchers require a Signature in KSMatcherInParams and restrict API 30+
            // prompts to BIOMETRIC_STRONG.
            return true;
        }
    }
}
