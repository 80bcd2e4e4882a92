/*
 * Runs an email or SMS one-time-code step of an adaptive flow. getInitDataUI picks which kind of
 * identifier to ask for, processIdentifier checks what the user typed and stores it in
 * currentMethod, and processCode sends the code, each step handing a method and an OperationState
 * to onUICompleted. getUpdateDataUI turns the returned method state into calls on the
 * IOtpLiveData. The status field carries an error from a failed update into the next onGetCode or
 * onGetIdentifier call, then resets to SUCCESS. liveData is used without a null check, so
 * setLiveData has to come before any of these calls.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import android.content.Context;

import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk_plus.IOperationResultListener;
import com.dorrotro.android.client.appsdk_plus.OperationResultListener;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This is the UI that processes the OTP authentication/registration operation.
 * getInitDataUI will inject any default identifier if available, letting the UI determine what to do with it.
 */
public class OtpMethodUI extends MethodUI implements IOperationResultListener {

    /**
     * Compared against AdaptiveMethod.type; each type is paired with the matching name constant
     * below when processIdentifier builds a method.
     */
    public static final String EMAIL_METHOD_TYPE = "Email OTP";
    public static final String SMS_METHOD_TYPE = "SMS OTP";

    public static final String EMAIL_METHOD_NAME = "OTP Using Email";
    public static final String SMS_METHOD_NAME = "OTP Using SMS";

    private final Context context;

    /**
     * Receives every view change and final result; it is supplied by the main UI.
     */
    private IOtpLiveData liveData;
    /**
     * Kind of identifier the identifier view expects. It is set by getInitDataUI and read by
     * processIdentifier's switch.
     */
    private IOtpLiveData.OtpMethodType methodType;
    /**
     * Holds the method built from an accepted identifier. Null means no identifier has been
     * accepted yet, and getInitDataUI checks this to decide whether to ask for one.
     */
    private AdaptiveMethod currentMethod = null;
    /**
     * Pending error for the next view shown; SUCCESS means there is none.
     */
    private OtpStatus status = OtpStatus.SUCCESS;

    public enum OtpStatus {
        /**
         * A resource id of 0 makes getLocalizedMessage return an empty string without any lookup.
         */
        SUCCESS(0, ""),
        INVALID_PHONE_OR_EMAIL(R.string.nnl_appsdk_adaptive_otp_error_invalid_identifier, "otp_view_invalid_phone_or_email"),
        INVALID_EMAIL(R.string.nnl_appsdk_adaptive_otp_error_invalid_email, "otp_view_invalid_email"),
        INVALID_PHONE(R.string.nnl_appsdk_adaptive_otp_error_invalid_phone, "otp_view_invalid_phone"),
        INVALID_OTP(R.string.nnl_appsdk_adaptive_otp_error_invalid_otp, "otp_view_invalid_otp"),
        EMAIL_DOES_NOT_EXIST(R.string.nnl_appsdk_adaptive_otp_error_email_not_exists, "otp_view_email_does_not_exist"),
        PHONE_DOES_NOT_EXIST(R.string.nnl_appsdk_adaptive_otp_error_phone_not_exists, "otp_view_phone_does_not_exist"),
        EMAIL_ALREADY_EXISTS(R.string.nnl_appsdk_adaptive_otp_error_email_already_exists, "otp_view_email_already_exists"),
        PHONE_ALREADY_EXISTS(R.string.nnl_appsdk_adaptive_otp_error_phone_already_exists, "otp_view_phone_already_exists"),
        METHOD_LOCKED(R.string.nnl_appsdk_adaptive_otp_error_method_locked, "otp_view_method_locked"),
        METHOD_EXPIRED(R.string.nnl_appsdk_adaptive_otp_error_expired, "otp_view_method_expired"),
        SESSION_EXPIRED(R.string.nnl_appsdk_adaptive_otp_error_session_expired, "otp_view_session_expired");

        private final int messageResId;
        private final String messageKey;
        OtpStatus(int messageResId, String messageKey) {
            this.messageResId = messageResId;
            this.messageKey = messageKey;
        }

        public String getLocalizedMessage(Context context) {
            if(messageResId == 0)
                return "";

            return UiConfig.getText(context, UIConfigTags.LEVELS_OTP_VIEW, messageKey, messageResId);
        }
    }

    public OtpMethodUI(Context context) {
        // Keeping only the application context avoids holding on to an activity that may be passed
        // in.
        this.context = context.getApplicationContext();
        // Registers for session callbacks. cancel, finish, a lock, a lost session or an email send
        // error each remove this registration again.
        OperationResultListener.addInstance(this);
    }

    public void setLiveData(IOtpLiveData l) {
        liveData = l;
    }

    /**
     * methods common to both verification and registration.
     */
    
    public void cancel() {
        OperationResultListener.removeInstance(this);
        // currentMethod is still null here if no identifier has been accepted.
        onUICompleted(currentMethod, OperationState.OP_CANCEL);
    }

    /**
     * The main UI would call one of three methods below, respective to the event happened in the
     * verification view.
     */

    public void resendCode() {
        //this should route back to getInitDataUI
        onUICompleted(currentMethod, OperationState.OP_INIT);
    }

    public void processCode(String code) {
        // Cloning leaves the identifier payload in currentMethod untouched, so a resend or retry
        // can still use it. This needs currentMethod to be set first.
        AdaptiveMethod method = currentMethod.clone();
        method.data = new JsonObject();
        method.data.addProperty("otp", code);
        onUICompleted(method, OperationState.OP_UPDATE);
    }

    public void processConfirmIdentifier() {
        onUICompleted(currentMethod, OperationState.OP_INIT);
    }

    /**
     * The main UI calls this with the identifier entered in the identifier view.
     */

    public void processIdentifier(String identifier) {
        boolean isEmail = identifier.matches("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
        // Checks for a phone number: a plus followed by 6 to 14 digits. For example, +15551234
        // matches, but 15551234 does not.
        boolean isSms   = identifier.matches("^\\+[0-9]{6,14}$");

        String methodType = null;

        if (isEmail && !identifier.contains(".@")) {
            methodType = EMAIL_METHOD_TYPE;
        } else if (isSms) {
            methodType = SMS_METHOD_TYPE;
        }

        IOtpLiveData.OtpMethodType type = null;

        if (EMAIL_METHOD_TYPE.equals(methodType)) {
            type = IOtpLiveData.OtpMethodType.EMAIL;
        } else if (SMS_METHOD_TYPE.equals(methodType)) {
            type = IOtpLiveData.OtpMethodType.SMS;
        }


        OtpStatus error = OtpStatus.SUCCESS;

        // check the identifier against the kind of identifier that is expected
        switch (this.methodType) {
            case SMS:
            {
                if (!IOtpLiveData.OtpMethodType.SMS.equals(type)) {
                    error = OtpStatus.INVALID_PHONE;
                }
                break;
            }
            case EMAIL:
            {
                if (!IOtpLiveData.OtpMethodType.EMAIL.equals(type)) {
                    error = OtpStatus.INVALID_EMAIL;
                }
                break;
            }
            case SMS_EMAIL:
            {
                // Either kind is accepted here; only an identifier that matches neither pattern
                // fails.
                if(type == null)
                    error = OtpStatus.INVALID_PHONE_OR_EMAIL;
                break;
            }
            default:
                break;
        }

        // Sends the user back to the identifier view with the error. currentMethod is left
        // unchanged.
        if (error != OtpStatus.SUCCESS) {
            liveData.onGetIdentifier(mOperationType, this.methodType, error);
            return;
        }

        // Any type other than email gets the SMS name here.
        if (methodType.equals(EMAIL_METHOD_TYPE)) {
            // method type usually is Phone|Email, but now we directly know what it is: EMAIL
            // but the name and type should be selected for UI to work properly
            currentMethod = new AdaptiveMethod(methodType, EMAIL_METHOD_NAME);
        } else
            currentMethod = new AdaptiveMethod(methodType, SMS_METHOD_NAME);

        currentMethod.data = new JsonObject();
        // This identifier payload stays on currentMethod. processCode sends the code in a clone,
        // so the payload is not overwritten.
        currentMethod.data.addProperty("identifier", identifier);

        liveData.onConfirmIdentifier(type, identifier);
    }

    @Override
    public void finish(AdaptiveMethod method) {
        OperationResultListener.removeInstance(this);
        liveData.onFinish(OtpStatus.SUCCESS);
    }

    @Override
    public void onComplete(OperationResultListener.ListenerOperationType operationType,
                           IOperationResultListener.OperationData data,
                           HashMap<String, String> clientDataHashMap){
        // We don't care about this event.
    }

    @Override
    public void onFailure(OperationResultListener.ListenerOperationType operationType,
                          RuntimeException t, HashMap<String, String> clientDataHashMap){
        // We don't care about this event.
    }

    @Override
    public void onSessionDataUpdated(SessionData sessionData) {
        // A null session is treated as expiry. A non-null update causes no action.
        if (null == sessionData) {
            OperationResultListener.removeInstance(this);
            liveData.onFinish(OtpStatus.SESSION_EXPIRED);
            return;
        }
    }

    /**
     * Underhood methods that handle the mechanics of OTP
     */

    @Override
    protected void getUpdateDataUI(AdaptiveMethod selectedMethod)
    {
        ArrayList<AdaptiveMethod> methods = new ArrayList<>();
        methods.add(selectedMethod);

        // The anti-hammering instance is built from a one-element list holding only the method
        // that was just updated.
        AdaptiveAntiHammering aah = AdaptiveAntiHammering.getInstance(context, methods);

        switch (selectedMethod.state)
        {
            case "LOCKED":
            {
                liveData.onFinish(OtpStatus.METHOD_LOCKED);
                OperationResultListener.removeInstance(this);
                onUICompleted(selectedMethod, OperationState.OP_LOCKED);
                break;
            }
            case "FAILED":
            {
                switch (selectedMethod.errorCode) {
                    case "OTP_INVALID_ERROR":
                    case "OTP_MISSING_ERROR": {
                        // An invalid or missing code keeps the user on the code view. The FAILED
                        // case falls through into AWAITING_USER_ACTION, which shows this status.
                        status = OtpStatus.INVALID_OTP;
                        break;
                    }
                    case "EMAIL_OTP_SEND_ERROR": {
                        // Ends the flow. Below, currentMethod is cleared but no OP_INIT is sent
                        // for this error code.
                        OperationResultListener.removeInstance(this);
                        onUICompleted(selectedMethod, OperationState.OP_CANCEL);
                        break;
                    }
                    case "MOBILE_NUMBER_VALIDATION_ERROR":
                    case "SMS_OTP_SEND_ERROR": {
                        status = OtpStatus.INVALID_PHONE;
                        break;
                    }
                    case "METHOD_ALREADY_SETUP": {
                        status = selectedMethod.type.equals(EMAIL_METHOD_TYPE) ?
                            OtpStatus.EMAIL_ALREADY_EXISTS :
                            OtpStatus.PHONE_ALREADY_EXISTS;
                        break;
                    }
                    case "METHOD_NOT_REGISTERED":
                    {
                        // Reports that the identifier is not registered only while getLockedState
                        // is 0 or less and incrementFailedCount returns false. Otherwise it
                        // reports a lock, completes with a null method and returns before the
                        // re-initialise step below.
                        if (aah.getLockedState(selectedMethod.type) <=0 && !aah.incrementFailedCount(selectedMethod.type)) {
                            status = selectedMethod.type.equals(EMAIL_METHOD_TYPE) ?
                                OtpStatus.EMAIL_DOES_NOT_EXIST :
                                OtpStatus.PHONE_DOES_NOT_EXIST;
                        } else {
                            liveData.onFinish(OtpStatus.METHOD_LOCKED);
                            OperationResultListener.removeInstance(this);
                            onUICompleted(null, OperationState.OP_LOCKED);
                            return;
                        }
                        break;
                    }
                    case "OTP_EXPIRATION_ERROR": {
                        status = OtpStatus.METHOD_EXPIRED;
                        break;
                    }
                    default:
                        break;
                }

                // Any status other than INVALID_OTP or METHOD_EXPIRED clears currentMethod and
                // sends OP_INIT. getInitDataUI then asks for an identifier again and shows the
                // stored status. For example, METHOD_ALREADY_SETUP on an email method shows
                // EMAIL_ALREADY_EXISTS on the identifier view.
                if (!OtpStatus.INVALID_OTP.equals(status) && !OtpStatus.METHOD_EXPIRED.equals(status)) {
                    // we have failure remaining, so let's have the ADS re-initialize.
                    currentMethod = null;
                    if (!selectedMethod.errorCode.equals("EMAIL_OTP_SEND_ERROR"))
                        onUICompleted(selectedMethod, OperationState.OP_INIT);
                    break;
                }            
            }
            // Reached directly, or by fall-through from FAILED. For example, OTP_EXPIRATION_ERROR
            // sets METHOD_EXPIRED, skips the block above and arrives here, so onGetCode shows that
            // error.
            case "AWAITING_USER_ACTION":
            {
                liveData.onGetCode(status);
                // Cleared so that the error is not shown again on the next view.
                status = OtpStatus.SUCCESS; // reset ErrorType
                break;
            }
            case "SUCCEEDED":
            {
                liveData.onFinish(OtpStatus.SUCCESS);
                // Success is reported to liveData before onUICompleted. Unlike the other exits,
                // this path does not remove the listener registration.
                onUICompleted(selectedMethod, OperationState.OP_SUCCESS);
                break;
            }
            default:
            {
                // any other state re-initializes the method
                onUICompleted(selectedMethod, OperationState.OP_INIT);
                break;
            }
        }
    }

    @Override
    protected void getInitDataUI(List<AdaptiveMethod> availableMethods) {
        // A non-null currentMethod means an identifier was already accepted, so the identifier
        // view is skipped.
        if (currentMethod == null) {
            // A single method fixes the identifier kind. Only its type decides: email gives EMAIL
            // and any other type gives SMS. Two or more methods allow either kind.
            if (availableMethods.size() == 1) {
                methodType =
                    availableMethods.get(0).type.equals(EMAIL_METHOD_TYPE) ?
                            IOtpLiveData.OtpMethodType.EMAIL :
                            IOtpLiveData.OtpMethodType.SMS;
            } else
                methodType = IOtpLiveData.OtpMethodType.SMS_EMAIL;

            // A supplied identifier is processed directly only when no error is pending. After a
            // failure, the identifier view is shown with the error rather than sending the same
            // identifier again. Only the first method's data is checked.
            if (availableMethods.get(0).data != null
               && availableMethods.get(0).data.has("identifier")
               && status == OtpStatus.SUCCESS) {
                String identifier = availableMethods.get(0).data.get("identifier").getAsString();
                processIdentifier(identifier);
            } else {
                liveData.onGetIdentifier(mOperationType, methodType, status);
                status = OtpStatus.SUCCESS; // reset ErrorType
            }
        } else {
            // Re-sends a clone of the stored method, so currentMethod itself is not changed.
            onUICompleted(currentMethod.clone(), OperationState.OP_INIT);
        }
    }
}
