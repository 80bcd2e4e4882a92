/*
 * Terminal authentication state that settles the controller's pending result promise once the
 * adaptive job has finished. On normal completion it reports success to the live data and builds
 * one operation record per completed method, adding the FIDO protocol family and platform
 * attachment where present. Each record goes to the shared operation result listener, after which
 * metrics and the active user are updated. Then it either hands over to the suggest-register flow
 * for sign-in or resolves the promise. Every path that settles the controller's shared
 * resultPromise first reads it and sets the field to null.
 */
package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveResult;
import com.dorrotro.android.client.appsdk.adaptive.authenticate.AuthenticationController.IFlow;
import com.dorrotro.android.client.appsdk.adaptive.authenticate.AuthenticationController.IState;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.IOperationResultListener;
import com.dorrotro.android.client.appsdk_plus.OperationResultListener;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Promise;

import java.util.List;

/**
 * Acts as both state and flow, so each callback returns this same instance and the controller
 * stays in the completed state.
 */
class StateComplete implements IState, IFlow {
    private final AuthenticationController controller;

    StateComplete(AuthenticationController controller) {
        this.controller = controller;
    }

    @Override
    public IState onError(ActivityProxy activityProxy, IAuthenticationLiveData liveData, List<AdaptiveMethod> activeMethods, RuntimeException e) {
        // Errors arriving after completion are ignored; the promise is not touched here.
        return this;
    }

    @Override
    public IFlow finishAuthentication(ActivityProxy activityProxy, IAuthenticationLiveData liveData, List<AdaptiveMethod> activeMethods) {
        // Without a pending promise nothing is reported, so listeners, metrics and the active user
        // are skipped entirely.
        if (controller.resultPromise == null) return this;
        if (controller.autoStart == AuthenticationController.AutoStart.AUTO_CHECK) {
            // Don't call OperationResultListener in case of session check
            final Promise resultPromise = controller.resultPromise;
            // Clearing the field before resolving means a later finishWithError finds nothing left
            // to reject.
            controller.resultPromise = null;
            resultPromise.resolve(controller.adaptiveJob.getResult());
            AuthenticationController.Metrics.endAuthTimer();
            return this;
        }

        // liveData may be null, in which case only the listener and promise paths report the
        // outcome.
        if (liveData != null) {
            liveData.onOperationCompleted(ResultType.SUCCESS, null);
        }

        final AdaptiveResult adaptiveResult = controller.adaptiveJob.getResult();
        // Each completed method yields its own callback, and the job-wide quickData and username
        // are copied into every record.
        for (AdaptiveMethod method : adaptiveResult.completedMethods) {
            IOperationResultListener.OperationData data = new IOperationResultListener.OperationData();
            if (method.data != null) {
                data.additionalInfo = method.data.getAsJsonObject("additionalInfo");
                if (method.type.equals("FIDO Auth")) {
                    // The message is URL-safe Base64 JSON whose "protocol" field is looked up as a
                    // ProtocolType; when the lookup returns null, protocolFamily stays unset.
                    byte[] decoded = Base64.decode(method.data.get("message").getAsString(), Base64.URL_SAFE);
                    String jsonString = new String(decoded);
                    ProtocolType protocolType = ProtocolType.getByName(new Gson().fromJson(jsonString, JsonObject.class).get("protocol").getAsString());
                    if (protocolType != null) {
                        data.protocolFamily = protocolType.protocolName();
                    }
                    // Only the first authenticator result and its first attachment hint are read;
                    // "internal" becomes "platform", and any other value leaves
                    // authenticatorAttachment unset.
                    if (protocolType == ProtocolType.FIDO2) {
                        JsonArray jsonArray = data.additionalInfo.getAsJsonArray("authenticatorsResult");
                        if (jsonArray != null && !jsonArray.isEmpty()) {
                            JsonObject el = jsonArray.get(0).getAsJsonObject();
                            JsonArray attachmentHints = el.getAsJsonArray("attachmentHints");
                            if (attachmentHints != null && !attachmentHints.isEmpty()) {
                                String val = attachmentHints.get(0).getAsString();
                                if (val.equals("internal")) {
                                    data.authenticatorAttachment = "platform";
                                }
                            }
                        }
                    }
                }
            }
            data.quickData = adaptiveResult.quickData;
            if (adaptiveResult.profileData != null) {
                data.username = adaptiveResult.profileData.get("userName");
            }
            OperationResultListener.getInstance(activityProxy.getApplicationContext())
                    .onComplete(OperationResultListener.ListenerOperationType.AUTH, data, this.controller.authParams);
        }
        AuthenticationController.Metrics.updateAuthTimer(activityProxy.getApplicationContext());
        if (adaptiveResult.profileData != null) {
            AppSDKPlus.setActiveUser(adaptiveResult.profileData.get("userName"));
        }

        // For sign-in the promise is left pending and control passes to the register suggestion,
        // which receives the same controller.
        if (AuthenticationController.AutoStart.SIGN_IN.equals(this.controller.autoStart)) {
            return new StateSuggestRegister(this.controller).refresh(activityProxy, liveData);
        }

        final Promise resultPromise = controller.resultPromise;
        controller.resultPromise = null;
        // The null check makes this step a no-op if the field was already cleared.
        if (resultPromise != null) {
            resultPromise.resolve(controller.adaptiveJob.getResult());
        }
        AuthenticationController.Metrics.endAuthTimer();
        return this;

    }

    @Override
    public IFlow refresh(ActivityProxy activityProxy, IAuthenticationLiveData liveData) {
        return this;
    }

    @Override
    public IFlow finishWithError(RuntimeException e) {
        // Takes and clears the pending promise before rejecting it, while the auth timer is ended
        // whether or not a promise was pending.
        final Promise resultPromise = controller.resultPromise;
        controller.resultPromise = null;
        if (resultPromise != null) {
            resultPromise.reject(e);
        }
        AuthenticationController.Metrics.endAuthTimer();
        return this;
    }
}
