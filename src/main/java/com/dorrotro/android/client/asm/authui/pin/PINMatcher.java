/*
 * Drives PIN user verification by starting PINActivity through the caller's activity proxy and
 * returning whatever result that proxy hands back. register asks PinManager whether a PIN is
 * enrolled to choose between ENROLL and REGISTER mode. authenticate first loads the stored PIN
 * config into the anti-hammering callback and refuses when it reports a lock. settings opens
 * MANAGE mode. Every launch path builds its Intent through createIntent, and launchPinUi then lets
 * request extensions add a prompt, force MANAGE mode or ask to show over the lock screen.
 */
package com.dorrotro.android.client.asm.authui.pin;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.pinmanagement.PinDatabase;
import com.dorrotro.android.client.asm.pinmanagement.PinManager;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.asm.sdk.UVTMatcherInParams;
import com.dorrotro.android.client.asm.sdk.UVTMatcherOutParams;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

/**
 * Handles user authentication using PIN.
 */
public class PINMatcher implements IMatcher {
    /**
     * Used both as the Intent's package context and by each PinManager that reads enrollment and
     * PIN configuration.
     */
    private final Context context;

    /**
     * Sent to PINActivity as an ordinal int in the ACTION extra, so ENROLL is 0, REGISTER 1,
     * IDENTIFY 2 and MANAGE 3. Reordering the constants changes the numbers the activity receives.
     */
    enum ACTION {
        ENROLL,
        REGISTER,
        IDENTIFY,
        MANAGE,
        MAX,
    }

    private static final Class<PINActivity> activityClass = PINActivity.class;

    public PINMatcher(Context context, ProtocolType protocolType) {
        this.context = context;
    }

    /**
     * Builds the launch Intent for the given mode, applies the request's extensions, then casts
     * the proxy's startActivityForResult result to MatcherOutParams. Input that is not
     * UVTMatcherInParams gets an ERRORAUTH result with null fields rather than an exception.
     */
    private MatcherOutParams launchPinUi(ACTION action, MatcherInParams inParams) {
        if (!(inParams instanceof UVTMatcherInParams)) {
            Logger.e("PINMatcher", "Invalid input params, expected UVTMatcherInParams");
            return new UVTMatcherOutParams(RESULT.ERRORAUTH, null, null, null);
        }

        // Without a caller activity the PIN screen cannot be started, so this path throws instead
        // of returning an error result.
        if (inParams.getCallerActivityProxy().hasActivity()) {
            Intent intent = createIntent(action);

            if (inParams.getExtensions() != null) {
                // Extensions are applied in list order and unknown ids are skipped. A repeated id
                // writes the same extra again, so the last one wins.
                for (Extension extension : inParams.getExtensions()) {
                    switch (extension.id) {
                        case "dorrotro.prompt":
                            // The prompt arrives as URL-safe Base64 with no padding or wrapping.
                            // The decoded bytes become a String in the platform default charset
                            // before being stored as KEY_PROMPT_TEXT.
                            String text = new String(Base64.decode(extension.data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
                            intent.putExtra("KEY_PROMPT_TEXT", text);
                            break;
                        case "dorrotro.manageAuthenticator":
                            // Replaces whatever mode the caller chose, so a register or
                            // authenticate request with this extension opens the manage screen
                            // instead.
                            intent.removeExtra("ACTION");
                            intent.putExtra("ACTION", ACTION.MANAGE.ordinal());
                            break;
                        case "dorrotro.showWhenLocked":
                            intent.putExtra("KEY_SHOW_WHEN_LOCKED", true);
                            break;
                        default:
                            break;
                    }
                }
            }
            return (MatcherOutParams) inParams.getCallerActivityProxy().startActivityForResult(intent, inParams);
        } else {
            throw new IllegalArgumentException("Caller Activity is required for openning PIN UI");
        }
    }

    @Override
    public MatcherDefinedParamsClassList getMatcherDefinedParamsClassList() {
        return new MatcherDefinedParamsClassList(
                UVTMatcherInParams.class,
                UVTMatcherOutParams.class,
                MatcherSettingsInParams.class,
                MatcherSettingsOutParams.class
        );
    }

    @Override
    public MatcherOutParams register(MatcherInParams inParams) {
        ACTION action;

        // Enrollment is checked globally rather than per key, matching the GLOBAL_ENROLLMENT flag
        // that createIntent sends.
        PinManager pinManager = new PinManager(inParams.getAAID(), context, null)
                .setGlobalEnrollment(true);

        if (pinManager.isEnrolled()) {
            action = ACTION.REGISTER;
        } else {
            action = ACTION.ENROLL;
        }
        // PinManager.remove runs only on the enroll path, before the UI is launched. The register
        // path leaves stored PIN data untouched.
        if (action == ACTION.ENROLL) {
            pinManager.remove();
        }

        return launchPinUi(action, inParams);

    }

    @Override
    public MatcherOutParams authenticate(MatcherInParams inParams) {
        PinDatabase.PinConfig pinConfig = new PinManager(inParams.getAAID(), context, null)
                .setCallerId(inParams.getCallerId())
                .setAppId(inParams.getAppId())
                .setKeyId(inParams.getKeyId())
                .setGlobalEnrollment(true)
                .getPinConfig();
        // The stored config sets the attempt limit, lockout and probation periods before the lock
        // state is read. Any value above 0 fails with USER_LOCKOUT without opening the PIN screen.
        if (inParams.getAntiHammeringCallback()
                .setMaxFalseAttempts(pinConfig.maxFalseAttempts)
                .setLockoutPeriod(pinConfig.lockoutPeriod)
                .setProbationPeriod(pinConfig.probationPeriod)
                .getLockedState() > 0) {
            throw new AsmException(Outcome.USER_LOCKOUT, "The Authenticator is locked");
        }

        return launchPinUi(ACTION.IDENTIFY, inParams);
    }

    @Override
    public void cancel() {

    }

    @Override
    public EnrollState isUserEnrolled() {
        // Always UNAVAILABLE. Enrollment is determined through PinManager inside register instead.
        return EnrollState.UNAVAILABLE;
    }

    @Override
    public boolean isUserIDValid(byte[] bUserId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MatcherSettingsOutParams settings(MatcherSettingsInParams inParams) {
        // A null request returns ERRORAUTH rather than throwing, while a missing caller activity
        // below still throws.
        if (inParams == null) {
            Logger.e("PINMatcher", "Invalid input params");
            return new MatcherSettingsOutParams(RESULT.ERRORAUTH);
        }

        if (inParams.getCallerActivityProxy().hasActivity()) {
            Intent intent = createIntent(ACTION.MANAGE);
            return (MatcherSettingsOutParams) inParams.getCallerActivityProxy().startActivityForResult(intent, inParams);
        } else {
            throw new IllegalArgumentException("Caller Activity is required for openning PIN settings UI");
        }
    }

    /**
     * The mode is stored as its ordinal, and GLOBAL_ENROLLMENT is always true. launchPinUi may
     * later overwrite only the ACTION extra.
     */
    private Intent createIntent(ACTION action) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("ACTION", action.ordinal());
        intent.putExtra("GLOBAL_ENROLLMENT", true);
        return intent;
    }
}
