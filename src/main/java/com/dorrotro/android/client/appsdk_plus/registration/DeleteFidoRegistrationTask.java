/*
 * Deregisters one FIDO method on a background task. It fetches the user's registrations,
 * findHandle picks the handle that matches the method, and appSdk.deleteRegistration removes it.
 * Success is posted to the live data. A missing handle or an AppSDKException is reported through
 * the controller, and the activity proxy is finished in the finally block. handleException wraps a
 * RuntimeException as FAILURE and notifies the controller and the listener.
 */
package com.dorrotro.android.client.appsdk_plus.registration;

import android.util.Base64;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.IAppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.BaseTask;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteFidoRegistrationTask extends BaseTask<ActivityProxy> {
    private final IAppSDKPlus appSdk;
    private final SessionData sessionData;
    private final FidoMethod method;
    private final FidoRegistrationController controller;
    private final IFidoRegistrationLiveData liveData;
    private final IFidoRegistrationListener listener;
    private final HashMap<String, String> extras;

    DeleteFidoRegistrationTask(IAppSDKPlus appSdk,
                               SessionData sessionData,
                               FidoMethod method,
                               FidoRegistrationController controller,
                               IFidoRegistrationLiveData liveData,
                               IFidoRegistrationListener listener,
                               HashMap<String, String> extras) {
        this.appSdk = appSdk;
        this.sessionData = sessionData;
        this.method = method;
        this.controller = controller;
        this.liveData = liveData;
        this.listener = listener;
        this.extras = extras;
    }

    /**
     * Returns the first matching handle, or null when the array is empty or nothing matches. An
     * entry whose JSON can't be read is logged and skipped, and the loop continues with the next
     * one.
     */
    private String findHandle(JSONArray fidoRegInfo) {
        String handle ;

        for (int i = 0; i < fidoRegInfo.length(); i++) {
            try {
                JSONObject obj = fidoRegInfo.getJSONObject(i);
                handle = obj.getString("handle");

                // A FIDO2 method matches only on an exact credential id.
                if (method.isFido2()) {
                    if (handle.equals(method.mFido2CredentialId))
                        return handle;
                } else {
                    // The handle is base64url without padding. The decoded bytes are read as UTF-8
                    // text, and the method matches if that text contains its AAID.
                    byte[] byteHandle = Base64.decode(handle, Base64.URL_SAFE | Base64.NO_PADDING);
                    String strHandle = new String(byteHandle, Charsets.utf8Charset);
                    if (strHandle.contains(method.mAaid))
                        return handle;
                }
            } catch (JSONException e) {
                Logger.w("DeleteFidoRegistrationTask", e.getMessage(), e);
            }
        }
        return null;
    }


    @Override
    protected void doInBackground(ActivityProxy... activityProxies) {
        ActivityProxy activityProxy = activityProxies[0];
        try {
            JSONArray fidoRegInfo = appSdk.getRegistrations(sessionData, extras);
            String handle = findHandle(fidoRegInfo);
            // When no handle matches, only the controller is told. The listener is called only
            // from the catch below.
            if (handle == null) {
                controller.reportError(activityProxies[0], liveData, new AppSDKException(ResultType.FAILURE, "Problem during fetch the handle"));
            } else {
                // Deletion uses the raw, still-encoded handle exactly as the registrations list
                // returned it.
                appSdk.deleteRegistration(activityProxies[0], sessionData, handle, extras);
                // Success is posted only after deleteRegistration returns without throwing.
                liveData.onOperationCompleted(ResultType.SUCCESS, null);
            }
        } catch (AppSDKException e) {
            controller.reportError(activityProxies[0], liveData, e);
            if (listener != null) {
                listener.onDeregisterFailed(e.getResultType());
            }
        } finally {
            // Runs on every path, so the proxy is finished once the task ends.
            activityProxy.finish();
        }
    }

    @Override
    protected void handleException(RuntimeException e, ActivityProxy... activityProxies) {
        AppSDKException sdkException;

        // Runtime failures are always reported as ResultType.FAILURE.
        sdkException = new AppSDKException(ResultType.FAILURE, e);
        controller.reportError(activityProxies[0], liveData, sdkException);

        if (listener != null) {
            listener.onDeregisterFailed(sdkException.getResultType());
        }
    }
}
