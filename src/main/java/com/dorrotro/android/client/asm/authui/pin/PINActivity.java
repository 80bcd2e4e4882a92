/*
 * Runs a PIN screen that creates, verifies or changes a PIN and hands one result back to the
 * caller. onCreate reads the requested action and the incoming matcher or settings data. It picks
 * the first PINProcessorState, builds a PinManager and shows a PinPad that calls back into the
 * inner PinProcessor. PinProcessor.onEnter checks each entered PIN against the current state and
 * calls PinManager. It then either moves to the next state and rebuilds the pad through
 * updatePinpad, or finishes through finishWithResult. The state, the PINs from earlier steps and
 * the current pad are fields shared by all of these. Key presses and touches restart an inactivity
 * timer whose timeout ends the operation with TIMEOUT.
 */
package com.dorrotro.android.client.asm.authui.pin;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.authui.pin.pinpad.PinManageProcess;
import com.dorrotro.android.client.asm.authui.pin.pinpad.PinPad;
import com.dorrotro.android.client.asm.pinmanagement.PinDatabase;
import com.dorrotro.android.client.asm.pinmanagement.PinManager;
import com.dorrotro.android.client.asm.pinmanagement.PinManager.VerifyStatus;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.UVTMatcherInParams;
import com.dorrotro.android.client.asm.sdk.UVTMatcherOutParams;
import com.dorrotro.android.client.utils.ActivityInOutParams;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.ITimeoutListener;
import com.dorrotro.android.client.utils.InactivityTimer;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.ShowWhenLocked;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;
import com.dorrotro.android.uaf.UVTHelper;

import java.text.MessageFormat;

public class PINActivity extends FragmentActivity implements ITimeoutListener {
    private static final String TAG = "PINActivity";
    public static final String KEY_SHOW_WHEN_LOCKED = "KEY_SHOW_WHEN_LOCKED";
    public static final String KEY_PROMPT_TEXT = "KEY_PROMPT_TEXT";


    /**
     * Steps of the PIN dialogs, each mapped to the PinPad layout shown for it. UI_ID_MAX maps to
     * INVALID_TYPE and means no step is active; updatePinpad cancels the operation when it sees
     * it.
     */
    enum PINProcessorState {
        UI_ID_CREATEPIN (PinPad.TYPE.CREATE_PIN),
        UI_ID_CREATEPIN_CONF (PinPad.TYPE.CONFIRM_PIN),
        UI_ID_CHECKPIN (PinPad.TYPE.ENTER_PIN),
        UI_ID_CHANGEPIN (PinPad.TYPE.OLD_PIN),
        UI_ID_CHANGEPIN_NEW1 (PinPad.TYPE.NEW_PIN_1),
        UI_ID_CHANGEPIN_NEW2 (PinPad.TYPE.NEW_PIN_2),
        UI_ID_MAX (PinPad.TYPE.INVALID_TYPE);

        private final PinPad.TYPE pinPadType;

        PINProcessorState(PinPad.TYPE pinPadType) {
            this.pinPadType = pinPadType;
        }

        public PinPad.TYPE getPinPadType() {
            return pinPadType;
        }
    }

    private InactivityTimer inactivityTimer;
    /**
     * Starts as UI_ID_MAX, so if onCreate never picks a step, updatePinpad cancels instead of
     * showing a pad.
     */
    private PINProcessorState state = PINProcessorState.UI_ID_MAX;
    private PINMatcher.ACTION action;
    private PinManager pinManager;
    private PinDatabase.PinConfig pinConfig;
    private boolean windowAttached = false;
    /**
     * Old PIN accepted in the change flow, kept for the final changePin call.
     */
    private String currentPin;
    /**
     * First entry of a new PIN, compared with the confirmation entry in the next step.
     */
    private String newPin;
    /**
     * Set to null by finishWithResult once a result is set; onPause, onDestroy and BACK check it
     * so they do not report a second result.
     */
    private PinProcessor processor = null;
    private UVTMatcherInParams matcherInParams;
    private IMatcher.IAntiHammeringCallback antiHammeringCallback;
    private PinPad pinPad = null;
    /**
     * True when the incoming data is settings input rather than UVTMatcherInParams; it selects the
     * result type in finishWithResult.
     */
    private boolean settingsMode = false;
    /**
     * Failed attempts as last read from the anti-hammering callback; showPinError uses it to
     * choose which message or alert to show.
     */
    private int failedCount = -1;
    /**
     * Prompt supplied by the caller; when null or empty, updatePinpad picks a default text by
     * action.
     */
    private String promptText = null;

    /**
     * checks if the pin complies with the complexity parameters
     *
     * @param pin                pin to check
     * @param maxRepeatDigits    maximum number of allowed repeating digits
     * @param maxSequentialDigits maximum number of allowed sequential digits
     * @return true if pin complies with the criteria
     */
    private boolean checkPinComplexity(String pin, int maxRepeatDigits, int maxSequentialDigits) {
        // Each counter is the length of the current run of equal, ascending or descending digits.
        // A pair of another kind resets the other counters to 1. For "1234" with
        // maxSequentialDigits 3, the ascending run grows to 2, 3, then 4 and fails. For "1112"
        // with maxRepeatDigits 2, the repeat run reaches 3 at the second pair and fails. A PIN of
        // length 0 or 1 skips the loop and passes.
        int repeatSeqCount = 1;
        int incrementalSeqCount = 1;
        int decrementalSeqCount = 1;

        for (int i = 0; i < pin.length()-1; i++){
            int currentDigit = Character.getNumericValue(pin.charAt(i));
            int nextDigit = Character.getNumericValue(pin.charAt(i+1));
            if (currentDigit == nextDigit) {
                repeatSeqCount++;
                incrementalSeqCount = 1;
                decrementalSeqCount = 1;
            } else if (currentDigit == nextDigit - 1) {
                incrementalSeqCount++;
                repeatSeqCount = 1;
                decrementalSeqCount = 1;
            }else if (currentDigit == nextDigit + 1) {
                decrementalSeqCount++;

                repeatSeqCount = 1;
                incrementalSeqCount = 1;
            }else {

                repeatSeqCount = 1;
                incrementalSeqCount = 1;
                decrementalSeqCount = 1;
            }
            // Checked after every pair, so the first run that goes over its limit rejects the PIN
            // at once.
            if (repeatSeqCount > maxRepeatDigits || incrementalSeqCount > maxSequentialDigits || decrementalSeqCount > maxSequentialDigits)
                return false;
        }
        return true;
    }


    /**
     * Gets the PinPad callbacks and drives the step state machine. onCreate creates it, and
     * finishWithResult discards it.
     */
    private class PinProcessor implements PinManageProcess {
        /**
         * In settings mode only the result is returned. Otherwise the result carries a UVT built
         * from the caller's AAID and final challenge. Clearing processor before finish keeps
         * onPause and onDestroy from overwriting this result with SYSTEM_CANCELED.
         */
        private void finishWithResult(IMatcher.RESULT result){
            if (settingsMode) {
                ActivityInOutParams.setResult(PINActivity.this,
                        new IMatcher.MatcherSettingsOutParams(result));
            }else {
                ActivityInOutParams.setResult(PINActivity.this,
                        new UVTMatcherOutParams(result, null, null,
                                new UVTHelper(matcherInParams.getAAID(), matcherInParams.getFinalChallenge()).createUVT()));
            }

            processor = null;
            PINActivity.this.finish();
        }

        @Override
        public void onCancel() {
            finishWithResult(IMatcher.RESULT.CANCEL);
        }

        @Override
        public void onEnter(String enteredPin) {
            String infoMsg = null;

            switch (state) {
                case UI_ID_CREATEPIN:
                    //Save entered PIN. Begin PIN confirmation
                    Logger.i(TAG, "Begin to confirm pin");
                    // A PIN that fails the complexity rules stays in the create step, with the pad
                    // cleared and the criteria message shown.
                    if (!checkPinComplexity(enteredPin, pinConfig.maxRepeatDigits, pinConfig.maxSequentialDigits)){
                        pinPad.setInfoText(PINActivity.this,
                                UiConfig.getText(getApplicationContext(), UIConfigTags.LEVELS_PIN_VIEW, "pin_error_message_criteria_not_met", R.string.nnl_asm_pin_not_meet_criteria));
                        pinPad.reset();
                    } else {
                        newPin = enteredPin;
                        // The next entry goes to UI_ID_CREATEPIN_CONF and is compared with newPin.
                        state = PINProcessorState.UI_ID_CREATEPIN_CONF;
                        updatePinpad();
                    }
                    break;
                case UI_ID_CREATEPIN_CONF:
                    //Check PIN confirmation
                    if (newPin.equals(enteredPin)) {
                        Logger.i(TAG, "Create new pin succeeded");
                        // No pad step is active while enrollment runs; success reports SUCCESS,
                        // and an AsmException is reported to the caller as CANCEL.
                        state = PINProcessorState.UI_ID_MAX;
                        try {
                            pinManager.enroll(enteredPin);
                            // enrollment succeeded
                            finishWithResult(IMatcher.RESULT.SUCCESS);
                        }catch (AsmException e){
                            // enrollment failed
                            Logger.e(TAG,"PIN enrollment failed");
                            finishWithResult(IMatcher.RESULT.CANCEL);
                        }
                    } else
                    {
                        Logger.i(TAG, "Confirm pin failed");
                        // A mismatch restarts from the first entry. updatePinpad builds a new pad,
                        // so the info text is set afterward on that new pad.
                        state = PINProcessorState.UI_ID_CREATEPIN;
                        updatePinpad();
                        pinPad.setInfoText(PINActivity.this,
                                UiConfig.getText(getApplicationContext(), UIConfigTags.LEVELS_PIN_VIEW, "pin_error_no_match", R.string.nnl_asm_pin_pins_dont_match));
                    }
                    break;
                case UI_ID_CHANGEPIN:
                case UI_ID_CHECKPIN:
                    // Verify pin
                    PINProcessorState savedState = state;
                    state = PINProcessorState.UI_ID_MAX;
                    VerifyStatus status = pinManager.verify(enteredPin);
                    boolean verifySucceded = status.equals(VerifyStatus.SUCCESS);
                    if (!verifySucceded) {
                        Logger.e(TAG, "PIN Match operation failed, state: " +savedState);
                        // Refreshed after the failed attempt so that showPinError works with the
                        // updated count.
                        failedCount = antiHammeringCallback.getFailedCount();
                        // A lockout or an erased PIN finishes with its own result instead of only
                        // asking for another try.
                        if (status.equals(VerifyStatus.PIN_LOCKOUT))
                            processor.finishWithResult(IMatcher.RESULT.USER_LOCKOUT);
                        if(status.equals(VerifyStatus.PIN_ERASED)){
                            Logger.e(TAG, "Anti-hammering test failed");
                            processor.finishWithResult(IMatcher.RESULT.KEY_DISAPPEARED_PERMANENTLY);
                        }
                    }
                    switch (savedState) {
                        case UI_ID_CHECKPIN:
                            // Match operation for authentication
                            if (verifySucceded) {
                                processor.finishWithResult(IMatcher.RESULT.SUCCESS);
                            } else {
                                Logger.i(TAG, "Auth pin failed");
                                showPinError();
                                // Restoring the step means the next entry is verified again with
                                // the same flow.
                                state = PINProcessorState.UI_ID_CHECKPIN;
                                pinPad.reset();
                            }
                            break;

                        case UI_ID_CHANGEPIN:
                            if (verifySucceded) {
                                Logger.i(TAG, "Begin to confirm new pin 1");
                                // The verified old PIN is kept, because changePin needs it in the
                                // final step.
                                currentPin = enteredPin;
                                state = PINProcessorState.UI_ID_CHANGEPIN_NEW1;
                                updatePinpad();
                            } else {
                                showPinError();
                                state = PINProcessorState.UI_ID_CHANGEPIN;
                                Logger.i(TAG, "Confirm pin failed");
                                pinPad.reset();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case UI_ID_CHANGEPIN_NEW1:
                    // Complexity is checked before PIN history, so a PIN that fails both gets the
                    // criteria message.
                    Logger.i(TAG, "Begin to confirm new pin 2");
                    //check new pin 1 against the complexity rules and the pin history
                    if (!checkPinComplexity(enteredPin, pinConfig.maxRepeatDigits, pinConfig.maxSequentialDigits)) {
                        infoMsg = UiConfig.getText(getApplicationContext(), UIConfigTags.LEVELS_PIN_VIEW, "pin_error_message_criteria_not_met", R.string.nnl_asm_pin_not_meet_criteria);
                    } else if (pinManager.hasPinBeenUsed(enteredPin)) {
                        infoMsg = UiConfig.getText(getApplicationContext(), UIConfigTags.LEVELS_PIN_VIEW, "pin_error_message_used_before", R.string.nnl_asm_pin_used_before);
                    }

                    // infoMsg stays null only when both checks passed; otherwise the pad is
                    // cleared and the step repeats.
                    if (infoMsg == null) {
                        newPin = enteredPin;
                        state = PINProcessorState.UI_ID_CHANGEPIN_NEW2;
                        updatePinpad();
                    } else {
                        pinPad.setInfoText(PINActivity.this, infoMsg);
                        pinPad.reset();
                    }
                    break;
                case UI_ID_CHANGEPIN_NEW2:
                    //check if entered new pin 1 and entered new pin 2 match
                    if (newPin.equals(enteredPin)) {
                        // currentPin from the old-PIN step authorizes the change; any status other
                        // than SUCCESS ends with CANCEL.
                        if (pinManager.changePin(currentPin, enteredPin).equals(VerifyStatus.SUCCESS)) {
                            Logger.i(TAG, "Change pin succeeded");
                            finishWithResult(IMatcher.RESULT.SUCCESS);
                        } else {
                            Logger.i(TAG, "Change pin failed");
                            finishWithResult(IMatcher.RESULT.CANCEL);
                        }
                    } else {
                        Logger.i(TAG, "Change pin failed");
                        // A mismatch returns to the first new-PIN entry; the old PIN is not asked
                        // for again.
                        state = PINProcessorState.UI_ID_CHANGEPIN_NEW1;
                        updatePinpad();
                        pinPad.setInfoText(PINActivity.this,
                                UiConfig.getText(getApplicationContext(), UIConfigTags.LEVELS_PIN_VIEW, "pin_error_no_match", R.string.nnl_asm_pin_pins_dont_match));
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onKeyDown() {
            // key input restarts the inactivity timer
            inactivityTimer.start();
        }
    }

    /**
     * Replaces pinPad with a new PinPad for the current step, orientation, minimum PIN length and
     * prompt. Callers that need the previous entries must save and restore them around this call.
     * A null state or UI_ID_MAX cancels through the processor instead and leaves pinPad unchanged.
     */
    private void updatePinpad(){
        Logger.i(TAG, "updatePinpad. State: " + state);
        int orientation;
        if (state == null || state.getPinPadType() == PinPad.TYPE.INVALID_TYPE){
            if (processor != null)
                processor.onCancel();
            return;
        }
        PinPad.TYPE pinpadMode = state.getPinPadType();
        orientation = getResources().getConfiguration().orientation;
        int pinLengthMin = pinManager.getPinLength();
        String promptTxt;

        // Default prompt by action: ENROLL and REGISTER get the registration text, and IDENTIFY
        // with transaction text gets the transaction prompt. Every other case gets the sign-in
        // prompt.
        if (promptText == null || promptText.isEmpty()){
            if(action == PINMatcher.ACTION.ENROLL || action == PINMatcher.ACTION.REGISTER) {
                promptTxt = UiConfig.getText(getApplicationContext(), UIConfigTags.LEVELS_FIDO_VIEW, "method_message_register", R.string.nnl_asmsdk_uaf_reg_default_prompt);
            } else if (action == PINMatcher.ACTION.IDENTIFY && matcherInParams.getTransText() != null) {
                promptTxt = UiConfig.getText(getApplicationContext(), UIConfigTags.LEVELS_METHODS_VIEW, "method_message_transaction", R.string.nnl_asmsdk_uaf_trans_default_prompt);
            } else {
                promptTxt = UiConfig.getText(getApplicationContext(), UIConfigTags.LEVELS_METHODS_VIEW, "method_message_sign_in", R.string.nnl_asmsdk_uaf_auth_default_prompt);
            }
        } else {
            promptTxt = promptText;
        }
        pinPad = new PinPad(this, processor, pinpadMode, orientation, pinConfig, pinLengthMin, promptTxt);
    }

    @Override
    public void onAttachedToWindow() {
        Logger.v(TAG, "onAttachedToWindow");
        // Read by onPause: a pause before the window is attached does not cancel the operation.
        windowAttached = true;
        super.onAttachedToWindow();
    }

    @Override
    public void onBackPressed() {
        Logger.v(TAG, "onBackPressed");
        // BACK cancels the PIN operation
        if (processor != null)
            processor.onCancel();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // save state
        Bundle bundle = new Bundle();
        // Entered digits are kept in a bundle, because updatePinpad throws away the old pad and
        // builds one for the new orientation.
        pinPad.onSaveState(bundle);
        updatePinpad();
        pinPad.onRestoreState(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inactivity timeout comes from the app SDK configuration; this activity is the
        // listener that gets onTimeOut.
        this.inactivityTimer = new InactivityTimer(this, AppSDKConfig.getInstance(this).get(AppSDKConfig.Key.inactivityTimeout).getAsInt());

        try {
            if (this.getIntent().getBooleanExtra(KEY_SHOW_WHEN_LOCKED, false)) {
                ShowWhenLocked.enable(this);
            }

            promptText = getIntent().getStringExtra(KEY_PROMPT_TEXT);

            Intent foregroundIntent = this.getIntent();
            boolean globalEnrollment = foregroundIntent.getBooleanExtra("GLOBAL_ENROLLMENT", true);
            // The ACTION extra is an ordinal into PINMatcher.ACTION and defaults to MAX. Both
            // branches below treat MAX as unexpected and finish with ERRORAUTH.
            int nMode = foregroundIntent.getIntExtra("ACTION", PINMatcher.ACTION.MAX.ordinal());
            action = PINMatcher.ACTION.values()[nMode];

            // pinManager and pinConfig are set only when this returns true.
            if (ActivityInOutParams.onActivityCreate(PINActivity.this)){
                try {
                    Object incomingData = ActivityInOutParams.getIncomingData(PINActivity.this);
                    // A ClassCastException here means the caller sent settings input; it is
                    // handled below as a PIN change.
                    matcherInParams = (UVTMatcherInParams) incomingData;
                    if (action == PINMatcher.ACTION.ENROLL) {
                        state = PINProcessorState.UI_ID_CREATEPIN;
                    }else if (action == PINMatcher.ACTION.IDENTIFY || action == PINMatcher.ACTION.REGISTER) {
                        state = PINProcessorState.UI_ID_CHECKPIN;
                    }else if (action == PINMatcher.ACTION.MANAGE){
                        state = PINProcessorState.UI_ID_CHANGEPIN;
                    }else {
                        Logger.e(TAG, "Unexpected state");
                        ActivityInOutParams.setResult(this, new IMatcher.MatcherOutParams(IMatcher.RESULT.ERRORAUTH));
                        finish();
                        return;
                    }
                    antiHammeringCallback = matcherInParams.getAntiHammeringCallback();
                    failedCount = antiHammeringCallback.getFailedCount();
                    // With matcher input, the PinManager is scoped to the caller's AAID, caller
                    // ID, app ID and key ID. With settings input, only the AAID is passed.
                    pinManager = new PinManager(matcherInParams.getAAID(), this, antiHammeringCallback).setCallerId(matcherInParams.getCallerId()).setAppId(matcherInParams.getAppId()).
                            setKeyId(matcherInParams.getKeyId()).setGlobalEnrollment(globalEnrollment);
                } catch (ClassCastException e){
                    Logger.i(TAG, "Failed to get MatcherInParams, check for PINChangeInParams");
                    IMatcher.MatcherSettingsInParams inParams = (IMatcher.MatcherSettingsInParams) ActivityInOutParams.getIncomingData(PINActivity.this);
                    settingsMode = true;
                    // Settings input supports only the change-PIN flow.
                    if (action != PINMatcher.ACTION.MANAGE){
                        Logger.e(TAG, "Unexpected state, expected MANAGE state");
                        ActivityInOutParams.setResult(this, new IMatcher.MatcherSettingsOutParams(IMatcher.RESULT.ERRORAUTH));
                        finish();
                        return;
                    }else {
                        state = PINProcessorState.UI_ID_CHANGEPIN;
                        antiHammeringCallback = inParams.getAntiHammeringCallback();
                        failedCount = antiHammeringCallback.getFailedCount();
                        pinManager = new PinManager(inParams.getAAID(), this, antiHammeringCallback).setGlobalEnrollment(globalEnrollment);
                    }
                }
                // pinConfig holds the complexity limits, attempt limits and lockout period read by
                // onEnter and showPinError.
                pinConfig = pinManager.getPinConfig();
            }

            // On recreation, the saved step and PINs replace the step chosen from the action.
            if (savedInstanceState != null) {
                state = (PINProcessorState) savedInstanceState.getSerializable("STATE");
                currentPin = savedInstanceState.getString("CURRENT_PIN");
                newPin = savedInstanceState.getString("NEW_PIN");
            }

            // processor must exist before updatePinpad, so the pad has its callback target and a
            // cancel there can report a result.
            processor = new PinProcessor();

            updatePinpad();
            pinPad.onRestoreState(savedInstanceState);
        }catch (AsmException e){
            // An AsmException anywhere in setup ends the operation with ERRORAUTH.
            Logger.e(TAG, "Unexpected condition. This may indicate a programming issue", e);
            ActivityInOutParams.setResult(this, new IMatcher.MatcherOutParams(IMatcher.RESULT.ERRORAUTH));
            finish();
        }
    }

    @Override
    public void onDestroy() {
        Logger.v(TAG, "onDestroy");
        // Reports SYSTEM_CANCELED only if no result has been set yet, since finishWithResult
        // clears processor.
        if (processor != null)
            processor.finishWithResult(IMatcher.RESULT.SYSTEM_CANCELED);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Logger.v(TAG, "onPause");
        // The timer stops so it cannot fire while paused. Leaving the screen after the window is
        // attached cancels the operation.
        this.inactivityTimer.stop();
        if (processor != null && windowAttached)
            processor.finishWithResult(IMatcher.RESULT.SYSTEM_CANCELED);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the foreground starts a fresh inactivity period.
        this.inactivityTimer.start();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Save state.
        bundle.putSerializable("STATE", state);
        // The PINs from earlier steps are saved with the step, so a recreated activity can resume
        // mid-flow.
        bundle.putString("CURRENT_PIN", currentPin);
        bundle.putString("NEW_PIN", newPin);
        pinPad.onSaveState(bundle);
    }

    @Override
    public void onTimeOut() {
        // Called by the InactivityTimer when no key or touch input arrives within the configured
        // timeout.
        processor.finishWithResult((IMatcher.RESULT.TIMEOUT));
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Any touch counts as activity and restarts the timeout.
        inactivityTimer.start();
        return super.onTouchEvent(me);
    }


    /**
     * Picks the failure message from failedCount and maxFalseAttempts. Some counts show a blocking
     * alert instead of the pad info text. The halves use integer division, so with
     * maxFalseAttempts 7 the half is 3.
     */
    private void showPinError() {
        String msg = UiConfig.getText(getApplicationContext(), UIConfigTags.LEVELS_PIN_VIEW,
                "pin_error_message_invalid", R.string.nnl_asm_pin_msg_invalid_pin);
        // With a lockout period configured, only the generic invalid-PIN text is shown.
        if (pinConfig.lockoutPeriod != 0) {
            //lockout state
            pinPad.setInfoText(this, msg);
        } else {
            // non-lockout state
            if (failedCount >= pinConfig.maxFalseAttempts/2){
                msg = MessageFormat.format(UiConfig.getText(getApplicationContext(), UIConfigTags.LEVELS_PIN_VIEW, "pin_error_message_incorrect_attempts",
                        R.string.nnl_asm_pin_invalid_pin_with_number), failedCount);
            }
            // With maxFalseAttempts 10: count 5 shows the count message as an alert, 6 shows it as
            // info text, and 7 alerts with the attempt limit. Count 9 alerts that the last attempt
            // is next, and 10 clears the info text.
            if (failedCount == pinConfig.maxFalseAttempts-1) {
                showAlert(UiConfig.getText(getApplicationContext(), UIConfigTags.LEVELS_PIN_VIEW, "pin_error_message_last_attempt", R.string.nnl_asm_pin_alert_message_before_last_attempt));
                msg = null;
            }else if (failedCount == pinConfig.maxFalseAttempts/2+2) {
                showAlert(MessageFormat.format(UiConfig.getText(getApplicationContext(), UIConfigTags.LEVELS_PIN_VIEW, "pin_error_message_remaining_attempts", R.string.nnl_asm_pin_antihammering_alert_message),
                        pinConfig.maxFalseAttempts));
                msg = null;
            }else if(failedCount == pinConfig.maxFalseAttempts/2){
                showAlert(msg);
                msg = null;
            }else if(failedCount == pinConfig.maxFalseAttempts){
                msg=null;
            }

            pinPad.setInfoText(this, msg);
        }
    }

    /**
     * Dialog that cannot be cancelled, with one OK button that only dismisses it; the title and
     * button text come from UiConfig.
     */
    private void showAlert(String msg){
        new AlertDialog.Builder(this)
                .setTitle(UiConfig.getText(getApplicationContext(), UIConfigTags.LEVELS_PIN_VIEW, "pin_error_title", R.string.nnl_asm_pin_alert))
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(UiConfig.getText(getApplicationContext(), UIConfigTags.GLOBAL_LEVEL, "ok_button", R.string.nnl_asm_pin_ok), null)
                .create()
                .show();
    }

}
