/*
 * Manages a user's stored registrations: it keeps a config, session data and parameters, builds an
 * AppSDKPlus from an application context, and starts background tasks that fetch, delete or rename
 * registrations and report to an IManageRegistrationsLiveData. setApplicationContext (or
 * setCallerActivity) must be called before any task method, because each task is handed appSdk,
 * which stays null until then. A listener registered at construction keeps sessionData current, so
 * every task created afterwards uses the latest session. Successful register, delete or rename
 * results passed to onOpCompleted trigger a fresh fetch.
 */
package com.dorrotro.android.client.appsdk_plus.management;

import android.app.Activity;
import android.content.Context;

import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.IOperationResultListener;
import com.dorrotro.android.client.appsdk_plus.OperationResult;
import com.dorrotro.android.client.appsdk_plus.OperationResultListener;
import com.dorrotro.android.client.appsdk_plus.RegData;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.HashMap;

import org.json.JSONObject;

public class ManageRegistrationController {

    private AppSdkPlusConfig config;
    private AppSDKPlus appSdk;
    private SessionData sessionData;
    private HashMap<String, String> params;
    /**
     * Only session updates matter here; the completion and failure callbacks are left empty.
     */
    private class SessionDataListener implements IOperationResultListener {
        @Override
        public void onComplete(OperationResultListener.ListenerOperationType type, OperationData data, HashMap<String, String> metaData) {
        }
        @Override
        public void onSessionDataUpdated(SessionData sessionData) {
            setSessionData(sessionData);
        }
        @Override
        public void onFailure(OperationResultListener.ListenerOperationType type, RuntimeException e, HashMap<String, String> params) {
        }
    }

    public ManageRegistrationController(AppSdkPlusConfig config, SessionData sessionData, HashMap<String,String> params) {
        this.config = config;
        this.sessionData = sessionData;
        this.params = params;
        // Each construction adds a new listener instance, so session updates delivered through
        // OperationResultListener replace this controller's sessionData.
        OperationResultListener.addInstance(new SessionDataListener());
    }

    public ManageRegistrationController setApplicationContext(Context globalAppContext) {
        // The SDK is built on the application-wide context, not on the given one, and each call
        // replaces any earlier appSdk.
        appSdk = new AppSDKPlus(this.config, globalAppContext.getApplicationContext());
        return this;
    }

    @Deprecated
    public ManageRegistrationController setCallerActivity(Activity activity) {
        // Behaves the same as setApplicationContext, using the activity's application context.
        return setApplicationContext(activity.getApplicationContext());
    }

    public void setSessionData(SessionData sessionData) {
        this.sessionData = sessionData;
    }

    public void onOpCompleted(IManageRegistrationsLiveData listener, OperationResult operationData) {

        // For example, a succeeded RENAME_REG result starts a refresh, while a failed REG result,
        // or a succeeded result of any other type, does nothing.
        if(operationData.isSucceeded &&
                ((operationData.type == OperationResultListener.ListenerOperationType.REG) ||
                (operationData.type == OperationResultListener.ListenerOperationType.DELETE_REG) ||
                (operationData.type == OperationResultListener.ListenerOperationType.RENAME_REG)))
            onRefresh(listener);
    }

    /**
     * Only the fetch task receives params; the delete and rename tasks get null in that position.
     */
    public void onRefresh( IManageRegistrationsLiveData registrationsLiveData) {
        //noinspection unchecked,deprecation
        new GetFidoRegistrationTask(appSdk, sessionData, params, registrationsLiveData).execute();
    }

    /**
     * Wraps the activity in an ActivityProxy and otherwise matches the proxy overload below.
     */
    public void onRemove( Activity activity, JSONObject json, IManageRegistrationsLiveData registrationsLiveData) {
        //noinspection unchecked,deprecation
        new DeleteManageRegistrationTask(appSdk, sessionData, null, json, registrationsLiveData).execute(ActivityProxy.createFromActivity((activity)));
    }

    public void onRemove(ActivityProxy actProxy, JSONObject json, IManageRegistrationsLiveData registrationsLiveData) {
        //noinspection unchecked,deprecation
        new DeleteManageRegistrationTask(appSdk, sessionData, null, json, registrationsLiveData).execute(actProxy);
    }

    /**
     * Differs from onRemove only by passing null where the registration JSON goes.
     */
    public void onRemoveAll( Activity activity, IManageRegistrationsLiveData registrationsLiveData) {
        //noinspection unchecked,deprecation
        new DeleteManageRegistrationTask(appSdk, sessionData, null, null, registrationsLiveData).execute(ActivityProxy.createFromActivity((activity)));
    }

    public void onRemoveAll(ActivityProxy actProxy, IManageRegistrationsLiveData registrationsLiveData) {
        //noinspection unchecked,deprecation
        new DeleteManageRegistrationTask(appSdk, sessionData, null, null, registrationsLiveData).execute(actProxy);
    }

    /**
     * Rename tasks receive both the JSON and the RegData of the registration being renamed.
     */
    public void onRename(Activity activity, JSONObject json, RegData regData, IManageRegistrationsLiveData registrationsLiveData) {
        //noinspection unchecked,deprecation
        new FidoRenameRegistrationTask(appSdk, sessionData, null, json, regData, registrationsLiveData).execute(ActivityProxy.createFromActivity(activity));
    }

    /**
     * Same as the activity overload, but takes the ActivityProxy directly.
     */
    public void onRename(ActivityProxy actProxy, JSONObject json, RegData regData, IManageRegistrationsLiveData registrationsLiveData) {
        //noinspection unchecked,deprecation
        new FidoRenameRegistrationTask(appSdk, sessionData, null, json, regData, registrationsLiveData).execute(actProxy);
    }


}
