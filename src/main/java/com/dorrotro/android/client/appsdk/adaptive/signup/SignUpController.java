/*
 * Drives a multi-step sign-up: it validates the form, starts a session through an
 * ISignUpProcessor, then offers FIDO, email OTP, SMS OTP and photo ID registration in that order
 * before finishing the session and resolving the Promise handed out by enable. Work from each user
 * action runs on an EventQueue with an ActivityProxy. Steps that need consent call
 * model.confirmMethodRegistration and pause until onConfirmationResponse resumes the chain. Form
 * errors go back through ISignUpLiveData.getSignUpData, while unexpected runtime failures reject
 * the promise as canceled.
 */
package com.dorrotro.android.client.appsdk.adaptive.signup;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveCore;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveResult;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveStatus;
import com.dorrotro.android.client.appsdk.adaptive.MethodUIFactory;
import com.dorrotro.android.client.appsdk.adaptive.R;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.AuthenticationData;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.appsdk_plus.UserDataCache;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.EventQueue;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Promise;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignUpController {
    public static final String USER_NAME = "userName";
    public static final String PLATFORM = "platform";
    public static final String CROSS_PLATFORM = "cross-platform";

    /**
     * Form fields the sign-up screen can show; each carries the error for an empty required value
     * and, except FULL_NAME, one for a malformed value. The enabled and required flags live on the
     * enum constants, so every controller in the process shares them as set by applyLabelSettings.
     */
    public enum SignUpLabel {
        FULL_NAME(SignUpError.FULL_NAME_REQUIRED, null),
        USER_NAME(SignUpError.USER_NAME_REQUIRED, SignUpError.INVALID_USERNAME),
        EMAIL_ADDRESS(SignUpError.EMAIL_ADDRESS_REQUIRED, SignUpError.INVALID_EMAIL_ADDRESS),
        PHONE_NUMBER(SignUpError.PHONE_NUMBER_REQUIRED, SignUpError.INVALID_PHONE_NUMBER);

        final SignUpError requiredError;
        final SignUpError invalidError;
        private boolean enabled = false;
        private boolean required = false;

        SignUpLabel(SignUpError requiredError, SignUpError invalidError) {
            this.requiredError = requiredError;
            this.invalidError = invalidError;
        }

        public boolean isEnable() {
            return enabled;
        }

        public boolean isRequired() {
            return required;
        }
    }

    /**
     * Replaced by enable and cleared by resolvePromise or onCancel, so whichever of those runs
     * first settles it and later ones find null.
     */
    private Promise promise = new Promise();
    private final EventQueue eventQueue = new EventQueue();
    private final HashMap<String, String> options;
    private final AppSdkPlusConfig config;
    private final ISignUpProcessor signUpProcessor;
    /**
     * Created by startSignUp, extended with session data by each registration step, and replaced
     * by finishSignUp just before the result is built.
     */
    private ISignUpProcessor.SignUpSession signUpSession;
    /**
     * Last submitted form, keyed by SignUpLabel names; the email and phone steps read their
     * identifiers from it.
     */
    private Map<String, String> pendingFormData;

    /**
     * Options are copied once for the controller and once for the processor, so later changes to
     * the caller's map reach neither.
     */
    public SignUpController(AppSdkPlusConfig config, HashMap<String, String> options) {
        this.options  = new HashMap<>(options);
        this.config = config;
        this.signUpProcessor = SignUpProcessorFactory.getInstance().createSignUpProcessor(new HashMap<>(this.options));
        applyLabelSettings();
    }

    public void onConfirmationResponse(Activity activity, ISignUpLiveData model, SignUpMethod method, Boolean selected) {
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        onConfirmationResponse(proxy, model, method, selected);
    }

    /**
     * Shows an error by asking the model to reload the sign-up data with the error and optional
     * message attached; onRefresh does the same with neither.
     */
    public void onError(ISignUpLiveData signUpLiveData, SignUpError error, String errorMsg) {
        signUpLiveData.getSignUpData(options,error,errorMsg);
    }

    public void onRefresh(ISignUpLiveData signUpLiveData) {
        signUpLiveData.getSignUpData(options,null ,null);
    }

    /**
     * Labels are checked in enum order and only the first failing field is reported. An empty
     * required field gives its requiredError, and a filled field that fails its pattern gives its
     * invalidError. Disabled labels are skipped, and nothing is sent on until every enabled label
     * passes.
     */
    public void onSignUpFormSubmitted(Activity activity, ISignUpLiveData model, Map<String,String> form) {
        for(SignUpLabel label: SignUpLabel.values()){
            if(label.isEnable()) {
                // The form is expected to hold a value, possibly empty, under each enabled label's
                // name.
                if(label.isRequired() && (form.get(label.name()).isEmpty())) {
                    onError(model,label.requiredError,null);
                    return;
                }
                else if(!form.get(label.name()).isEmpty()) {
                    boolean isCorrect = true;
                    String text = form.get(label.name());
                    switch (label) {
                        case EMAIL_ADDRESS:
                            isCorrect = text.matches("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
                            break;
                        case PHONE_NUMBER:
                            // Only a plus sign followed by 6 to 14 digits: +1234567 passes, while
                            // 1234567 or +12 345 fails.
                            isCorrect = text.matches("^\\+[0-9]{6,14}$");
                            break;
                        // FULL_NAME and USER_NAME have no format check, so any non-empty value
                        // passes.
                        default:
                            break;
                    }
                    if(!isCorrect){
                        onError(model,label.invalidError,null);
                        return;
                    }
                }
            }
        }
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        onSignUpFormSubmitted(proxy, model, form);
    }

    /**
     * Each call starts a fresh promise for the next sign-up; an earlier unsettled one is dropped
     * without being resolved or rejected, and only the log notes it.
     */
    public Promise enable() {
        if(promise != null) {
            Logger.i("SignUpController","Previous promise will be replaced");
        }
        promise = new Promise();
        return promise;
    }

    /**
     * Resumes the chain after the user answers a confirmation offered by tryFidoRegistration or
     * tryPhotoIdVerification.
     */
    public void onConfirmationResponse(ActivityProxy proxy, ISignUpLiveData model, SignUpMethod method, Boolean selected) {
        eventQueue.triggerEvent(proxy,() -> {
            try{
                // Accepting registers the method now; registration failures are only logged, so
                // the flow continues as if the user had declined.
                if(selected) {
                    try {
                        switch (method) {
                            case PASSKEY:
                            case SECURITY_KEY:
                                AppSDKPlus plusSdk = new AppSDKPlus(config, proxy.getApplicationContext());
                                // buildExtensions limits the new credential to a platform
                                // authenticator for PASSKEY and a cross-platform one for
                                // SECURITY_KEY; any session data returned is merged into the
                                // ongoing session.
                                SessionData sessionData = plusSdk.register(proxy, signUpSession.sessionData, buildExtensions(method)).sessionData;
                                if(sessionData != null) signUpSession.sessionData.putAll(sessionData.getMap());
                                break;
                            case PHOTO_ID:
                                // Photo ID passes no identifier, so registerOtpMethod skips it if
                                // any Photo ID method is already listed.
                                registerOtpMethod(proxy, "Photo ID", "Using Photo ID", null);
                                break;
                            default:
                                break;
                        }
                    } catch (AppSDKException e) {
                        Logger.e("SignUpController", "Registration failed", e);
                    }
                }
                // Either FIDO answer moves on to email and phone; the photo ID answer is the last
                // step, so it finishes the session and resolves the promise.
                if(method != SignUpMethod.PHOTO_ID) {
                    dispatchMethod(proxy, model, SignUpMethod.E_MAIL);
                }
                else {
                    signUpSession = signUpProcessor.finishSignUp(signUpSession);
                    resolvePromise();
                }
            }
            catch (RuntimeException e) {
                // An unexpected runtime failure ends the sign-up by rejecting the promise as
                // canceled.
                Logger.e("SignUpController","onConfirmationResponse",e);
                onCancel();
            }
        });
    }

    /**
     * The promise is taken out before rejecting, so repeated calls, such as from the fragment's
     * onDestroy, reject it only once.
     */
    public void onCancel() {
        Promise promise = this.promise;
        this.promise = null;
        if(promise != null) {
            promise.reject(new AppSDKException(ResultType.CANCELED));
        }
    }

    /**
     * Keeps the form so the later email and phone steps can read it, then starts the session
     * through the processor and begins the chain at PASSKEY.
     */
    public void onSignUpFormSubmitted(ActivityProxy proxy, ISignUpLiveData model, Map<String,String> form) {
        pendingFormData = form;
        eventQueue.triggerEvent(proxy, () ->{
            try{
                try {
                    signUpSession = signUpProcessor.startSignUp(pendingFormData);
                    dispatchMethod(proxy,model,SignUpMethod.PASSKEY);
                }
                catch (AppSDKException e){
                    // ALREADY_INITIALIZED from startSignUp is shown as an existing account; any
                    // other SDK error shows the configurable generic message.
                    if(e.getResultType().equals(ResultType.ALREADY_INITIALIZED)) {
                        onError(model, SignUpError.ACCOUNT_ALREADY_EXISTS, null);
                    }
                    else {
                        onError(model,SignUpError.OTHER,UiConfig.getText(
                                proxy.getApplicationContext(),
                                UIConfigTags.LEVELS_SIGN_UP_VIEW,
                                "sign_up_something_went_wrong",
                                R.string.nnl_appsdk_adaptive_something_went_wrong));
                    }
                }
            }
            catch (RuntimeException e) {
                Logger.e("SignUpController","onSignUpFormSubmitted Failed",e);
                onCancel();
            }
        });
    }

    /**
     * Each of fullName, userName, emailAddress and phoneNumber enables its label when set to
     * optional or required in any letter case, and required also makes the field mandatory. Other
     * values or absent keys leave that label's flags as they were. Example: phoneNumber=Required
     * enables PHONE_NUMBER and makes it required.
     */
    private void applyLabelSettings() {
        if(options.containsKey("fullName")){
            String setting = options.get("fullName");
            if(setting.equalsIgnoreCase("optional") || setting.equalsIgnoreCase("required")) {
                SignUpLabel.FULL_NAME.enabled = true;
                SignUpLabel.FULL_NAME.required = setting.equalsIgnoreCase("required");
            }
        }
        if(options.containsKey("userName")){
            String setting = options.get("userName");
            if(setting.equalsIgnoreCase("optional") || setting.equalsIgnoreCase("required")) {
                SignUpLabel.USER_NAME.enabled = true;
                SignUpLabel.USER_NAME.required = setting.equalsIgnoreCase("required");
            }
        }
        if(options.containsKey("emailAddress")){
            String setting = options.get("emailAddress");
            if(setting.equalsIgnoreCase("optional") || setting.equalsIgnoreCase("required")) {
                SignUpLabel.EMAIL_ADDRESS.enabled = true;
                SignUpLabel.EMAIL_ADDRESS.required = setting.equalsIgnoreCase("required");
            }
        }
        if(options.containsKey("phoneNumber")){
            String setting = options.get("phoneNumber");
            if(setting.equalsIgnoreCase("optional") || setting.equalsIgnoreCase("required")) {
                SignUpLabel.PHONE_NUMBER.enabled = true;
                SignUpLabel.PHONE_NUMBER.required = setting.equalsIgnoreCase("required");
            }
        }
    }

    /**
     * Every step first makes the session's user the SDK's active user, which tryFidoRegistration
     * relies on when reading cached credentials. Steps run as PASSKEY, then E_MAIL, then SMS, then
     * PHOTO_ID; each one either pauses for a confirmation or calls the next. A SignUpException
     * from any step stops the chain and shows its error on the form.
     */
    private void dispatchMethod(ActivityProxy proxy, ISignUpLiveData model, SignUpMethod method) {
        try {
            /*Set active user for SDK*/
            AppSDKPlus.setActiveUser(signUpSession.userName);

            switch (method){
                case PASSKEY:
                case SECURITY_KEY:
                    tryFidoRegistration(proxy, model);
                    break;
                // No break here: email verification always falls through to phone verification in
                // the same dispatch.
                case E_MAIL:
                    tryEmailVerification(proxy);
                case SMS:
                    attemptPhoneVerification(proxy, model);
                    break;
                case PHOTO_ID:
                    tryPhotoIdVerification(model);
                    break;
                default:
                    break;
            }
        }
        catch (SignUpException e) {
            onError(model,e.error,e.message);
        }
    }

    /**
     * The result carries the finished session data and the user name as profile data under
     * USER_NAME. The promise is detached first so a later onCancel cannot reject a sign-up that
     * has already been resolved.
     */
    private void resolvePromise() {
        /*Fill adaptive result*/
        AdaptiveResult result = new AdaptiveResult(AdaptiveResult.AdaptiveOperation.SIGN_UP);
        result.status = AdaptiveStatus.SUCCESS;
        result.sessionData = signUpSession.sessionData;
        result.profileData = new HashMap<>();
        result.profileData.put(SignUpController.USER_NAME,signUpSession.userName);
        /*Resolve promise with adaptive result*/
        Promise promise = this.promise;
        this.promise = null;
        if(promise!=null) {
            promise.resolve(result);
        }
    }

    /**
     * Skipped when no email was entered; otherwise it registers an Email OTP method for the
     * address if that method type is supported. A failed registration stops the sign-up only when
     * the email is required: a cancel gives an empty message and other errors the generic text. An
     * unsupported method is an error only for a required email.
     */
    private void tryEmailVerification(ActivityProxy proxy) {
        if(pendingFormData.getOrDefault(SignUpLabel.EMAIL_ADDRESS.name(), "").isEmpty()) {
            return;
        }
        MethodUIFactory factory = MethodUIFactory.getInstance();
        if(factory.isSupported("Email OTP")) {
            try{
                registerOtpMethod(proxy, "Email OTP", "OTP Using Email", pendingFormData.get(SignUpLabel.EMAIL_ADDRESS.name()));
            }
            catch (AppSDKException e) {
                if(SignUpLabel.EMAIL_ADDRESS.required)
                {
                    String message = (e.getResultType().equals(ResultType.CANCELED))?"":UiConfig.getText(
                        proxy.getApplicationContext(),
                        UIConfigTags.LEVELS_SIGN_UP_VIEW,
                        "sign_up_something_went_wrong",
                        R.string.nnl_appsdk_adaptive_something_went_wrong);
                    throw new SignUpException(SignUpError.OTHER,message);
                }
            }
        }
        else if(SignUpLabel.EMAIL_ADDRESS.required){
            throw new SignUpException(SignUpError.OTHER,UiConfig.getText(
                    proxy.getApplicationContext(),
                    UIConfigTags.LEVELS_SIGN_UP_VIEW,
                    "sign_up_email_not_supported",
                    R.string.nnl_appsdk_adaptive_email_not_supported));
        }
    }

    /**
     * Follows tryEmailVerification for SMS OTP, but continues to photo ID whenever it does not
     * throw. For a required phone number, a canceled registration gives the phone-required
     * message, other failures the generic one, and unsupported SMS OTP the not-supported message.
     */
    private void attemptPhoneVerification(ActivityProxy proxy, ISignUpLiveData model) {
        if(pendingFormData.getOrDefault(SignUpLabel.PHONE_NUMBER.name(), "").isEmpty()) {
            dispatchMethod(proxy, model,SignUpMethod.PHOTO_ID);
            return;
        }
        MethodUIFactory factory = MethodUIFactory.getInstance();
        if(factory.isSupported("SMS OTP")) {
            try{
                registerOtpMethod(proxy, "SMS OTP", "OTP Using SMS", pendingFormData.get(SignUpLabel.PHONE_NUMBER.name()));
            }
            catch (AppSDKException e) {
                if(SignUpLabel.PHONE_NUMBER.required)
                {
                    String message = (e.getResultType().equals(ResultType.CANCELED))?
                            UiConfig.getText(proxy.getApplicationContext(),UIConfigTags.LEVELS_SIGN_UP_VIEW,"sign_up_phone_required",R.string.nnl_appsdk_adaptive_phone_required):
                            UiConfig.getText(proxy.getApplicationContext(),UIConfigTags.LEVELS_SIGN_UP_VIEW,"sign_up_something_went_wrong",R.string.nnl_appsdk_adaptive_something_went_wrong);
                    throw new SignUpException(SignUpError.OTHER,message);
                }
            }
            dispatchMethod(proxy, model,SignUpMethod.PHOTO_ID);
        }
        else if(SignUpLabel.PHONE_NUMBER.required) {
            throw new SignUpException(SignUpError.OTHER,UiConfig.getText(
                    proxy.getApplicationContext(),UIConfigTags.LEVELS_SIGN_UP_VIEW,"sign_up_phone_not_supported",R.string.nnl_appsdk_adaptive_phone_not_supported));
        }
        else {
            dispatchMethod(proxy, model,SignUpMethod.PHOTO_ID);
        }
    }

    /**
     * Photo ID is offered only when the photoID option is true and the method is supported, and
     * the user's answer then arrives in onConfirmationResponse. Otherwise this is the end of the
     * chain and the sign-up finishes here.
     */
    private void tryPhotoIdVerification(ISignUpLiveData model) {
        if(options.containsKey("photoID")
                && options.get("photoID").equalsIgnoreCase("true")
                && MethodUIFactory.getInstance().isSupported("Photo ID")){
                model.confirmMethodRegistration(SignUpMethod.PHOTO_ID);
        }
        else {
            signUpSession = signUpProcessor.finishSignUp(signUpSession);
            resolvePromise();
        }
    }

    /**
     * Registers one adaptive method unless the session already lists one of the same type and,
     * when an identifier is given, the same identifier value. Example: an existing Email OTP for
     * one address does not stop registration of a second address. Session data returned by
     * processMethod is merged into the ongoing session.
     */
    private void registerOtpMethod(ActivityProxy proxy, String type, String name, String identifier) {
        AdaptiveCore adaptive = new AdaptiveCore(proxy.getApplicationContext(),config);
        List<AdaptiveMethod> listMethod = adaptive.getMethods(signUpSession.sessionData, null);
        boolean isOtpSet=false;
        if(listMethod!= null) {
            for(int i=0; i < listMethod.size(); i++ ) {
                if(listMethod.get(i).type.equals(type)) {
                    if (identifier == null || listMethod.get(i).data.get("identifier").getAsString().equals(identifier)) {
                            isOtpSet=true;
                    break;
                    }
                }
            }
        }
        if(!isOtpSet) {
            AdaptiveMethod adaptiveMethod=new AdaptiveMethod(type, name);
            if(identifier != null) {
                adaptiveMethod.data=new JsonObject();
                adaptiveMethod.data.addProperty("identifier",identifier);
            }
            ArrayList<AdaptiveMethod> methods = new ArrayList<>();
            methods.add(adaptiveMethod);
            SessionData registerData = new AdaptiveCore(proxy.getApplicationContext(),config).startRegister(signUpSession.sessionData)
                    .processMethod(proxy, methods,null).sessionData;
            if(registerData!=null) {
                signUpSession.sessionData.putAll(registerData.getMap());
            }
        }
    }

    /**
     * Runs only when the fido option is true; otherwise, and on any SDK failure, it moves on to
     * email. A platform entry among the authenticators in additionalInfo selects PASSKEY and ends
     * the scan. A cross-platform entry selects SECURITY_KEY, but a later platform entry still
     * overrides it: [cross-platform, platform] gives PASSKEY.
     */
    private void tryFidoRegistration(ActivityProxy proxy, ISignUpLiveData model) {
        if(options.containsKey("fido") && options.get("fido").equalsIgnoreCase("true")) {
            try {
                AppSDKPlus plusSdk = new AppSDKPlus(config, proxy.getApplicationContext());
                AuthenticationData checkPossibleResult=plusSdk.checkRegPossible(proxy, signUpSession.sessionData, options);
                SignUpMethod fidoMethod = null;
                // becomes false when a platform credential is already registered for the active user
                boolean isPlatform=true;
                if(checkPossibleResult != null) {
                    if(checkPossibleResult.additionalInfo != null && checkPossibleResult.additionalInfo.has("authenticators")) {
                        JsonArray authenticators =  checkPossibleResult.additionalInfo.getAsJsonArray("authenticators");
                        for(JsonElement authenticator : authenticators) {
                            if(authenticator.getAsJsonObject().has("authenticatorAttachment")) {
                                if(PLATFORM.equals(authenticator.getAsJsonObject().get("authenticatorAttachment").getAsString())){

                                    // Reads the active user's cached FIDO2 credentials, which is
                                    // why dispatchMethod sets the active user first.
                                    for(UserDataCache.Fido2Credential cred:UserDataCache.getInstance(proxy.getApplicationContext()).getUserData(AppSDKPlus.getActiveUser()).fido2CredentialIds){
                                        if(cred.authenticatorAttachment.equals(PLATFORM)){
                                            isPlatform=false;
                                            break;
                                        }
                                    }
                                    fidoMethod = SignUpMethod.PASSKEY;
                                    break;
                                }
                                if(CROSS_PLATFORM.equals(authenticator.getAsJsonObject().get("authenticatorAttachment").getAsString())){
                                    fidoMethod = SignUpMethod.SECURITY_KEY;
                                }
                            }
                        }
                    }
                }
                // No usable attachment, or a platform one already registered, becomes an SDK
                // exception so the catch below takes the same email fallback. With
                // [cross-platform, platform] and an existing platform credential, PASSKEY is
                // chosen and then dropped, even though a security key was listed.
                if(fidoMethod == null || !isPlatform) {
                    throw new AppSDKException(ResultType.FAILURE, "No method available to set up");
                }
                // Pauses the chain until onConfirmationResponse continues it with the user's
                // answer.
                model.confirmMethodRegistration(fidoMethod);
            } catch (AppSDKException e) {
                Logger.e("SignUpController","Fido registration was failed", e);
                dispatchMethod(proxy, model,SignUpMethod.E_MAIL);
            }
        } else {
            dispatchMethod(proxy, model, SignUpMethod.E_MAIL);
        }
    }

    /**
     * Builds a map with one key, extensions, whose value is a JSON array holding a single
     * authenticator filter. Its data field is itself a JSON string,
     * {"authenticatorAttachment":["platform"]} for PASSKEY, and fail_if_unknown is false.
     */
    private HashMap<String, String> buildExtensions(SignUpMethod method) {
        HashMap<String, String> extensions = new HashMap<>();
        JsonArray extensionsJsonArray = new JsonArray();
        JsonArray AuthenticatorAttachmentArray = new JsonArray();
        JsonObject platformAttachmentJsonObject = new JsonObject();
        JsonObject extensionJsonObject = new JsonObject();

        AuthenticatorAttachmentArray.add(method == SignUpMethod.PASSKEY ? PLATFORM : CROSS_PLATFORM);
        platformAttachmentJsonObject.add("authenticatorAttachment", AuthenticatorAttachmentArray);

        extensionJsonObject.addProperty("id", "dorrotro.webauthnAuthenticatorFilter");
        extensionJsonObject.addProperty("data", platformAttachmentJsonObject.toString());
        extensionJsonObject.addProperty("fail_if_unknown", false);
        extensionsJsonArray.add(extensionJsonObject);
        extensions.put("extensions", extensionsJsonArray.toString());
        return extensions;
    }
}
