/*
 * The public entry point for adaptive authentication, transactions, registration, sign-up,
 * suggested registration and QR-code flows. The blocking methods create a controller or client,
 * start it, and park the calling thread on a shared semaphore. Promise callbacks fill a
 * PromiseResult and release the semaphore. Afterwards the caller rethrows the stored
 * AppSDKException or returns the stored AdaptiveResult. The deprecated Activity overloads wrap the
 * Activity in an ActivityProxy, delegate to the matching ActivityProxy overload, and finish the
 * proxy when done. The get...Fragment methods only build a controller and its fragment and return
 * at once, leaving the caller to drive the UI.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.adaptive.authenticate.AdaptiveAuthActivity;
import com.dorrotro.android.client.appsdk.adaptive.authenticate.AdaptiveAuthUIFactory;
import com.dorrotro.android.client.appsdk.adaptive.authenticate.AdaptiveAuthenticate;
import com.dorrotro.android.client.appsdk.adaptive.authenticate.AuthenticationController;
import com.dorrotro.android.client.appsdk.adaptive.authenticate.BaseAdaptiveAuthFragment;
import com.dorrotro.android.client.appsdk.adaptive.register.AdaptiveRegUIFactory;
import com.dorrotro.android.client.appsdk.adaptive.register.AdaptiveRegister;
import com.dorrotro.android.client.appsdk.adaptive.register.RegistrationController;
import com.dorrotro.android.client.appsdk.adaptive.signup.BaseSignUpFragment;
import com.dorrotro.android.client.appsdk.adaptive.signup.SignUpActivity;
import com.dorrotro.android.client.appsdk.adaptive.signup.SignUpController;
import com.dorrotro.android.client.appsdk.adaptive.signup.SignUpUIFactory;
import com.dorrotro.android.client.appsdk.adaptive.suggest.BaseSuggestRegFragment;
import com.dorrotro.android.client.appsdk.adaptive.suggest.SuggestPlatformAuthenticator;
import com.dorrotro.android.client.appsdk.adaptive.suggest.SuggestRegUIFactory;
import com.dorrotro.android.client.appsdk.adaptive.suggest.SuggestRegistrationActivity;
import com.dorrotro.android.client.appsdk.adaptive.suggest.SuggestRegistrationController;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.AuthenticationData;
import com.dorrotro.android.client.appsdk_plus.QRCodeSession;
import com.dorrotro.android.client.appsdk_plus.RestResponse;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class AdaptiveUI {

    /**
     * This configuration is passed to every controller, AppSDKPlus client and AdaptiveAuthenticate
     * or AdaptiveRegister created here.
     */
    private final AppSdkPlusConfig config;
    /**
     * It starts with zero permits, so acquire blocks until a callback calls release. The fair flag
     * hands permits to waiting threads in arrival order. This instance is shared by signUp and
     * runAuthFlow.
     */
    private final Semaphore waitSemaphore = new Semaphore(0, true);

    public AdaptiveUI(AppSdkPlusConfig config) {
        this.config = config;
    }

    /**
     * Shows the out-of-band method UI while waiting for the QR code session to complete.
     */
    private AdaptiveResult runQrOperation(ActivityProxy proxy, QRCodeSession qrCodeSession, HashMap<String, String> params) {
        // The out-of-band method UI is driven by pushing one AdaptiveMethod through getUpdateData
        // at each stage: AWAITING_USER_ACTION with the mode result, PENDING with server info, then
        // CANCELLED or SUCCEEDED.
        IMethodUI fido2MethodUI = MethodUIFactory.getInstance().createMethodUI(proxy, "FIDO OOB Auth", params);
        AdaptiveMethod adaptiveMethod = new AdaptiveMethod("FIDO OOB Auth", null);
        adaptiveMethod.state = "AWAITING_USER_ACTION";

        Gson gson = new GsonBuilder().create();

        JsonObject method_data = new JsonObject();

        // The session's ModeResult is serialized into a JSON tree and placed under "modeResult",
        // so the UI reads it as ordinary method data.
        method_data.add("modeResult", gson.toJsonTree(qrCodeSession.getModeResult(), RestResponse.ModeResult.class).getAsJsonObject());

        adaptiveMethod.data = method_data;
        fido2MethodUI.getUpdateData(adaptiveMethod);

        try {

            // The code goes on to mark SUCCEEDED only after waitForResult returns, so that return
            // is treated as completion. Before that, the listener is asked for pending updates and
            // for cancellation.
            qrCodeSession.waitForResult(new QRCodeSession.IOnQRPendingListener() {
                @Override
                public void onPending(JsonObject additionalInfo) {
                    // Each pending notice replaces the method data, so the mode result shown
                    // earlier is no longer in the object the UI receives.
                    JsonObject pending_data = new JsonObject();
                    pending_data.add("additionalInfo", additionalInfo);
                    adaptiveMethod.state = "PENDING";
                    adaptiveMethod.data = pending_data;
                    fido2MethodUI.getUpdateData(adaptiveMethod);
                }

                @Override
                public boolean isCanceled() {
                    // Each poll also sends the current state to the UI. The UI answering OP_CANCEL
                    // is the only way this listener reports a cancellation.
                    return fido2MethodUI.getUpdateData(adaptiveMethod) == IMethodUI.OperationState.OP_CANCEL;
                }
            });
        } catch (AppSDKException e) {
            // Any AppSDKException from waiting, not just a cancellation, shows CANCELLED in the
            // UI. The same exception is then rethrown unchanged.
            adaptiveMethod.state = "CANCELLED";
            fido2MethodUI.getUpdateData(adaptiveMethod);
            throw e;
        }
        adaptiveMethod.state = "SUCCEEDED";
        fido2MethodUI.getUpdateData(adaptiveMethod);

        AuthenticationData authData = qrCodeSession.getAuthenticationData();
        // The session's additionalInfo is replaced with an empty object before the result is
        // built, so the caller gets an empty object there rather than the session's value.
        authData.additionalInfo = new JsonObject();
        // The result always reports SUCCESS and lists exactly one completed method, the
        // out-of-band entry built above.
        AdaptiveResult result = new AdaptiveResult(authData);
        result.completedMethods.add(adaptiveMethod);
        result.status = AdaptiveStatus.SUCCESS;
        return result;
    }

    /**
     * The finally block finishes the proxy whether the delegate returns or throws. The other
     * deprecated wrappers below follow the same pattern.
     */
    @Deprecated
    public AdaptiveResult authenticate(final Activity activity, SessionData sessionData, HashMap<String, String> params) {
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        try {
            return authenticate(proxy, sessionData, params);
        } finally {
            proxy.finish();
        }

    }

    @Deprecated
    public AdaptiveResult authenticateQr(SessionData sessionData, final Activity activity, HashMap<String, String> params) {
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        try {
            return authenticateQr(sessionData, proxy, params);
        } finally {
            proxy.finish();
        }

    }

    @Deprecated
    public void checkAuthPossible(final Activity activity, SessionData sessionData, HashMap<String, String> params) {
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        try {
            checkAuthPossible(proxy, sessionData, params);
        } finally {
            proxy.finish();
        }

    }

    @Deprecated
    public void checkTransPossible(final Activity activity, SessionData sessionData, String transactionId,
                                   HashMap<String, String> params) {
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        try {
            checkTransPossible(proxy, sessionData, transactionId, params);
        } finally {
            proxy.finish();
        }

    }

    /**
     * The activity argument is not used. The fragment is built exactly as in the overload without
     * it.
     */
    @Deprecated
    public BaseAdaptiveAuthFragment getAuthenticationFragment(SessionData sessionData,
                                                              final Activity activity,
                                                              String transactionId,
                                                              HashMap<String, String> params) {
        return getAuthenticationFragment(sessionData, transactionId, params);

    }

    /**
     * The activity argument is ignored here as well, and the call goes to the two-argument
     * version.
     */
    @Deprecated
    public Fragment getRegistrationFragment(SessionData sessionData, final Activity activity, HashMap<String, String> params) {
        return getRegistrationFragment(sessionData, params);
    }

    /**
     * Unlike signUp, this does not wait. The fragment's controller is left for the host to start.
     */
    public BaseSignUpFragment getSignUpFragment(HashMap<String, String> params) {
        SignUpController controller = new SignUpController(config, params);
        return SignUpUIFactory.getInstance().createSignUpFragment(controller);
    }

    @Deprecated
    public BaseSuggestRegFragment getSuggestRegFragment(SessionData sessionData,
                                                        final Activity activity,
                                                        HashMap<String, String> params,
                                                        boolean showDialogForNewRegistration) {

        return getSuggestRegFragment(sessionData, params, showDialogForNewRegistration);
    }

    @Deprecated
    public AdaptiveResult register(final Activity activity, String aaid, SessionData sessionData, HashMap<String, String> params) {
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        try {
            return register(proxy, aaid, sessionData, params);
        } finally {
            proxy.finish();
        }
    }

    @Deprecated
    public AdaptiveResult registerQr(SessionData sessionData, final Activity activity, HashMap<String, String> params) {
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        try {
            return registerQr(sessionData, proxy, params);
        } finally {
            proxy.finish();
        }
    }

    /**
     * This calls the no-argument resetSettings. The overload below lets the caller choose a soft
     * reset.
     */
    public void resetSuggestRegister(Context context) {
        SuggestPlatformAuthenticator suggestPlatformAuthenticator = new SuggestPlatformAuthenticator(context);
        suggestPlatformAuthenticator.resetSettings();
    }

    /**
     * The sign-up fragment is shown as a modal, and then the controller's promise is awaited. Both
     * outcomes close the modal before releasing the caller, so the UI is gone by the time this
     * method returns or throws.
     */
    public AdaptiveResult signUp(ActivityProxy activityProxy, HashMap<String, String> params) {
        @SuppressWarnings("deprecation") final SignUpActivity.PromiseResult result = new SignUpActivity.PromiseResult();
        final SignUpController controller = new SignUpController(config, params);
        final BaseSignUpFragment signUpFragment = SignUpUIFactory.getInstance().createSignUpFragment(controller);
        signUpFragment.showModal(activityProxy);

        controller.enable()
                .then(adaptiveResult -> {
                    result.adaptiveResult = (AdaptiveResult) adaptiveResult;
                    signUpFragment.closeModal();
                    waitSemaphore.release();
                    return null;
                })
                .error(signUpResult -> {
                    // The error value is cast to AppSDKException so that it can be rethrown
                    // directly on the waiting thread.
                    result.exception = (AppSDKException) signUpResult;
                    signUpFragment.closeModal();
                    waitSemaphore.release();
                    return null;
                });

        try {
            // This blocks the calling thread until one of the callbacks releases a permit. An
            // interrupt is turned into an unchecked IllegalStateException that keeps the cause.
            waitSemaphore.acquire();
        } catch (InterruptedException e) {
            throw new IllegalStateException("AdaptiveUI waiting thread interrupted", e);
        }

        // The exception is checked first. Each callback sets only one of the two fields, so the
        // result is returned only on success.
        if(result.exception != null) {
            throw result.exception;
        }

        return result.adaptiveResult;
    }

    @Deprecated
    public AdaptiveResult suggestRegister(final Activity activity, SessionData sessionData, HashMap<String, String> params) {
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        try {
            return suggestRegister(proxy, sessionData, params);
        } finally {
            proxy.finish();
        }
    }

    @Deprecated
    public AdaptiveResult transact(final Activity activity, String transactionId, SessionData sessionData, HashMap<String, String> params) {
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        try {
            return transact(proxy, transactionId, sessionData, params);
        } finally {
            proxy.finish();
        }
    }

   public BaseAdaptiveAuthFragment getAuthenticationFragment(SessionData sessionData,
                                                             String transactionId,
                                                             HashMap<String, String> params) {

       // No method order or method sequences are given, so the controller gets null for both.
       return getAuthenticationFragment(sessionData, transactionId, params, null, null);
   }

    public Fragment getRegistrationFragment(SessionData sessionData,
                                            HashMap<String, String> params) {

        // The controller holds the session, configuration and parameters, and the factory chooses
        // which fragment class wraps it.
        RegistrationController controller = new RegistrationController(sessionData, config, params);

        return AdaptiveRegUIFactory.getInstance().createFragment(controller);
    }

    public BaseSuggestRegFragment getSuggestRegFragment(SessionData sessionData,
                                                        HashMap<String, String> stringParams,
                                                        boolean showDialogForNewRegistration) {

        SuggestRegistrationController controller = new SuggestRegistrationController(sessionData, config, stringParams);

        // setAutoStartRegistration returns the fragment itself, so the flag is applied and the
        // fragment is returned in a single expression.
        return SuggestRegUIFactory.getInstance().createFragment(controller).setAutoStartRegistration(showDialogForNewRegistration);
    }

    public void resetSuggestRegister(Context context, boolean softReset) {
        SuggestPlatformAuthenticator suggestPlatformAuthenticator = new SuggestPlatformAuthenticator(context);
        suggestPlatformAuthenticator.resetSettings(softReset);
    }

    public BaseAdaptiveAuthFragment getAuthenticationFragment(SessionData sessionData,
                                                              String transactionId,
                                                              HashMap<String, String> params,
                                                              HashMap<String, String> authMethodOrder,
                                                              HashMap<String, String> methodSequences) {

        // The method order and sequence maps are passed straight to the controller, which decides
        // how to use them.
        AuthenticationController controller = new AuthenticationController(sessionData, config, transactionId, params, authMethodOrder, methodSequences);

        return AdaptiveAuthUIFactory.getInstance().createAuthFragment(controller);
    }

    /**
     * Performs authentication and returns the adaptive result
     */

    public AdaptiveResult authenticate(ActivityProxy proxy, SessionData sessionData, HashMap<String, String> params) {

        // A null transaction id marks a plain authentication. transact runs the same flow with an
        // id it has checked.
        return runAuthFlow(proxy, null, sessionData, params);
    }

    /**
     * Performs authentication by QR code and returns the adaptive result
     */

    public AdaptiveResult authenticateQr(SessionData sessionData, ActivityProxy proxy, HashMap<String, String> params) {

        // Each call creates a new AppSDKPlus client bound to the application context, not to the
        // worker activity.
        AppSDKPlus client = new AppSDKPlus(config, proxy.getApplicationContext());

        QRCodeSession qrCodeSession = client.getQRCodeForAuth(sessionData, params);

        // runQrOperation blocks until the QR session finishes, and it rethrows any AppSDKException
        // from that session.
        return runQrOperation(proxy, qrCodeSession, params);
    }

    public void checkAuthPossible(ActivityProxy proxy, SessionData sessionData, HashMap<String, String> params) {

        AdaptiveAuthenticate adaptiveAuthenticate = new AdaptiveAuthenticate(config);

        // A null transaction id asks whether a plain authentication is possible. Any failure shows
        // up as an exception from checkPossible.
        adaptiveAuthenticate.checkPossible(proxy, null, sessionData, params);
    }

    public void checkTransPossible(ActivityProxy proxy, SessionData sessionData, String transactionId, HashMap<String, String> params) {

        // Both null and "" are rejected before any controller or network client is created.
        if (transactionId == null || transactionId.isEmpty()) {
            throw new IllegalArgumentException("TransactionID could not be null or empty");
        }
        AdaptiveAuthenticate adaptiveAuthenticate = new AdaptiveAuthenticate(config);

        adaptiveAuthenticate.checkPossible(proxy, transactionId, sessionData, params);
    }

    public AdaptiveResult register(ActivityProxy proxy, String aaid, SessionData sessionData, HashMap<String, String> params) {
        final AdaptiveRegister adaptiveRegister = new AdaptiveRegister(config);
        // Only the proxy, the session and the aaid reach AdaptiveRegister.process.
        return adaptiveRegister.process(proxy, sessionData, aaid);
    }

    public AdaptiveResult registerQr(SessionData sessionData, ActivityProxy proxy, HashMap<String, String> params) {

        AppSDKPlus client = new AppSDKPlus(config, proxy.getApplicationContext());

        QRCodeSession qrCodeSession = client.getQRCodeForReg(sessionData, params);

        return runQrOperation(proxy, qrCodeSession, params);
    }

    public AdaptiveResult suggestRegister(ActivityProxy proxy, SessionData sessionData, HashMap<String, String> params) {

        // A null params value is replaced with an empty map, so IntentData always receives a map.
        if (params == null) {
            params = new HashMap<>();
        }
        Intent intent = proxy.createIntent(SuggestRegistrationActivity.class);
        SuggestRegistrationActivity.IntentData intentData = new SuggestRegistrationActivity.IntentData(this, sessionData, params);

        // The proxy returns the activity's PromiseResult as an Object. This method then treats a
        // non-null adaptiveResult as success and otherwise throws the stored exception.
        SuggestRegistrationActivity.PromiseResult result = (SuggestRegistrationActivity.PromiseResult) proxy.startActivityForResult(intent, intentData);
        if(result.adaptiveResult != null) {
            return result.adaptiveResult;
        }
        else {
            throw result.exception;
        }

    }

    public AdaptiveResult transact(ActivityProxy proxy, String transactionId, SessionData sessionData, HashMap<String, String> params) {

        // The same check as in checkTransPossible, so an empty id fails fast instead of running an
        // authentication with no transaction.
        if (transactionId == null || transactionId.isEmpty()) {
            throw new IllegalArgumentException("TransactionID could not be null or empty");
        }

        return runAuthFlow(proxy, transactionId, sessionData, params);
    }


    /**
     * Tries to authenticate automatically first and shows the authentication UI if the result is still incomplete.
     */
    private AdaptiveResult runAuthFlow(ActivityProxy proxy, String transactionId, SessionData sessionData, HashMap<String, String> params) {

        // The flow has two phases on one controller. First, enable with AUTO_ANY tries to finish
        // without UI. If the status is still INCOMPLETE, a modal auth fragment is shown and enable
        // runs again with AUTO_NONE. Every path releases the semaphore exactly once.
        final AdaptiveAuthActivity.PromiseResult result = new AdaptiveAuthActivity.PromiseResult();
        AuthenticationController controller = new AuthenticationController(sessionData, config, transactionId, params, null, null);
        // This worker activity is used both to start the controller and to host the modal, so both
        // phases run against the same activity.
        Activity activity = proxy.getWorkerActivity();

        controller
                .enable(activity, AuthenticationController.AutoStart.AUTO_ANY)
                .then(adaptiveResult -> {

                    final AdaptiveResult tempResult = (AdaptiveResult)adaptiveResult;
                    // For example, if the first phase returns SUCCESS or any status other than
                    // INCOMPLETE, that result is kept and no UI appears. Only INCOMPLETE moves on
                    // to the interactive phase.
                    if (tempResult.status.equals(AdaptiveStatus.INCOMPLETE)) {
                        BaseAdaptiveAuthFragment authFragment = AdaptiveAuthUIFactory.getInstance().createAuthFragment(controller);
                        authFragment.showModal(activity);

                        // The outer callback returns without releasing. The release for this path
                        // comes from the second phase's callbacks, after the modal has been
                        // closed.
                        controller
                                .enable(activity, AuthenticationController.AutoStart.AUTO_NONE)
                                .then(adaptiveResult1 -> {
                                    result.adaptiveResult = (AdaptiveResult)adaptiveResult1;
                                    authFragment.closeModal();
                                    waitSemaphore.release();
                                    return null;
                                })
                                .error(adaptiveException -> {
                                    result.exception = (AppSDKException) adaptiveException;
                                    authFragment.closeModal();
                                    waitSemaphore.release();
                                    return null;
                                });
                    } else {
                        // No fragment was shown on this path, so there is nothing to close before
                        // waking the caller.
                        result.adaptiveResult = tempResult;
                        waitSemaphore.release();
                    }
                    return null;
                })
                .error(adaptiveException -> {
                    // A failure in the automatic phase ends the flow without showing any UI.
                    result.exception = (AppSDKException) adaptiveException;
                    waitSemaphore.release();
                    return null;
                });

        try {
            waitSemaphore.acquire();
        } catch (InterruptedException e) {
            throw new IllegalStateException("AdaptiveUI waiting thread interrupted", e);
        }

        if(result.exception != null) {
            throw result.exception;
        }

        return result.adaptiveResult;
    }
}
