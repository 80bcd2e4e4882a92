/*
 * Manages a user's FIDO registrations by starting one background task for each request: refresh,
 * register, deregister or rename. The controller holds the session data, the SDK config and a
 * params map. Each task receives the session data current at the moment it is created. Every
 * Activity overload wraps its activity with ActivityProxy.createFromActivity and delegates to the
 * ActivityProxy overload. The constructor registers an inner listener so that session updates from
 * OperationResultListener replace the stored session. setApplicationContext must run before any
 * operation, because appSdk stays null until then and is passed to every task.
 */
package com.dorrotro.android.client.appsdk_plus.registration;

import android.app.Activity;
import android.content.Context;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.IOperationResultListener;
import com.dorrotro.android.client.appsdk_plus.OperationResult;
import com.dorrotro.android.client.appsdk_plus.OperationResultListener;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.HashMap;

public class FidoRegistrationController {
    /**
     * Not final because both setSessionData and the inner SessionDataListener replace it; tasks
     * already running keep the reference they were created with.
     */
    private SessionData sessionData;
    private final AppSdkPlusConfig config;

    /**
     * Passed unchanged to the refresh, register and deregister tasks, while the rename path passes
     * null instead.
     */
    private final HashMap<String, String> params;

    /**
     * Stays null until setListener is called, and only the add and delete tasks receive it.
     */
    private IFidoRegistrationListener listener;

    /**
     * Stays null until setApplicationContext or setCallerActivity runs.
     */
    private AppSDKPlus appSdk;

    /**
     * Replaces the session data used by subsequent operations.
     *
     * @param sData the new session data
     */
    public void setSessionData(SessionData sData) {
        sessionData = sData;
    }

    public FidoRegistrationController(SessionData sData, AppSdkPlusConfig appSdkPlusConfig, HashMap<String, String> params) {
        sessionData = sData;
        config = appSdkPlusConfig;
        this.params = params;

        // Connects this controller to the shared OperationResultListener so that session data
        // updated by SDK operations reaches setSessionData.
        OperationResultListener.addInstance(new SessionDataListener());
    }

    /**
     * Sets the listener passed to the registration and deregistration tasks.
     *
     * @param listener fido registration listener
     * @return this controller
     */
    public FidoRegistrationController setListener(IFidoRegistrationListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Creates the AppSDKPlus instance used by the operations.
     *
     * @param caller context whose application context is used
     * @return this controller
     */
    public FidoRegistrationController setApplicationContext(Context caller) {
        // Built from the application context rather than the caller, so the SDK instance does not
        // keep the calling Activity.
        appSdk = new AppSDKPlus(config, caller.getApplicationContext());
        return this;
    }

    @Deprecated // This method is deprecated, use #setApplicationContext instead.
    public FidoRegistrationController setCallerActivity(Activity caller) {
        return this.setApplicationContext(caller.getApplicationContext());
    }

    void reportError(ActivityProxy caller, IFidoRegistrationLiveData liveData, AppSDKException ex) {
        // Uses the registration-specific message text (getRegErrorMessage), resolved through the
        // caller's application context, as the second value sent to the live data.
        liveData.onOperationCompleted(ex.getResultType(), ex.getResultType().getRegErrorMessage(caller.getApplicationContext()));

    }

    /**
     * Starts a task that reloads the registered FIDO methods into the live data.
     *
     * @param caller   activity
     * @param liveData live data
     */
    public void onRefresh(Activity caller, IFidoRegistrationLiveData liveData) {
        onRefresh(ActivityProxy.createFromActivity(caller), liveData);
    }

    public void onRefresh(ActivityProxy caller, IFidoRegistrationLiveData liveData) {

        new FidoRefreshRegistrationsTask(sessionData, appSdk, liveData, params).execute(caller);
    }

    public void onDeregister(Activity caller, IFidoRegistrationLiveData liveData, FidoMethod fidoMethod) {
        onDeregister(ActivityProxy.createFromActivity(caller), liveData, fidoMethod);
    }


    public void setCredentialName(Activity caller, IFidoRegistrationLiveData liveData, String fidoMethodId, String authenticatorName) {
        setCredentialName(ActivityProxy.createFromActivity(caller), liveData, fidoMethodId, authenticatorName);
    }

    public void onRegister(Activity caller, IFidoRegistrationLiveData liveData, FidoMethod fidoMethod) {
        onRegister(ActivityProxy.createFromActivity(caller), liveData, fidoMethod);
    }


    public void onOpCompleted(Activity activity, IFidoRegistrationLiveData liveData, OperationResult resultValue) {
        // Repeats the success and type check from the ActivityProxy overload, so a proxy is
        // created only when a refresh will actually run.
        if (resultValue.isSucceeded &&
                (resultValue.type == OperationResultListener.ListenerOperationType.DELETE_REG ||
                        resultValue.type == OperationResultListener.ListenerOperationType.REG)) {
            onOpCompleted(ActivityProxy.createFromActivity(activity), liveData, resultValue);
        }
    }

    public void onRegister(ActivityProxy caller, IFidoRegistrationLiveData liveData, FidoMethod fidoMethod) {
        // The task receives this controller as well as the listener.
        new AddFidoRegistrationTask(sessionData, appSdk, this, liveData, fidoMethod, params, listener).execute(caller);
    }

    public void onDeregister(ActivityProxy caller, IFidoRegistrationLiveData liveData, FidoMethod fidoMethod) {
        new DeleteFidoRegistrationTask(appSdk, sessionData, fidoMethod, this, liveData, listener, params).execute(caller);
    }

    public void setCredentialName(ActivityProxy activity, IFidoRegistrationLiveData liveData, String fidoMethodId, String authenticatorName) {
        // The params argument is null here, so the rename task passes null params to
        // updateRegistration and to OperationResultListener.onFailure.
        new SetCredentialNameTask(appSdk, sessionData, null, fidoMethodId, authenticatorName, liveData).execute(activity);
    }

    /**
     * Refreshes the registrations after a successful registration or deregistration.
     * @param caller activity
     * @param resultValue result of the completed operation
     */
    public void onOpCompleted(ActivityProxy caller, IFidoRegistrationLiveData liveData, OperationResult resultValue) {
        // refresh
        if (resultValue.isSucceeded &&
                (resultValue.type == OperationResultListener.ListenerOperationType.DELETE_REG ||
                        resultValue.type == OperationResultListener.ListenerOperationType.REG)) {
            // For example, a successful REG or DELETE_REG result reloads the method list, while a
            // failed REG or any RENAME_REG result leaves it unchanged.
            onRefresh(caller, liveData);
        }
    }

    /**
     * Non-static, so it can call setSessionData on the enclosing controller; completion and
     * failure callbacks are ignored.
     */
    private class SessionDataListener implements IOperationResultListener {

        @Override
        public void onSessionDataUpdated(SessionData sData) {
            setSessionData(sData);
        }


        @Override
        public void onComplete(OperationResultListener.ListenerOperationType type, OperationData result, HashMap<String, String> params) {

        }

        @Override
        public void onFailure(OperationResultListener.ListenerOperationType type, RuntimeException ex, HashMap<String, String> params) {

        }
    }


}
