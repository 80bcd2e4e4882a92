/*
 * Deletes registrations in the background and reports the outcome to IManageRegistrationsLiveData.
 * When the JSON object carries a handle, only that registration is removed; otherwise
 * deleteAllProtocols clears registrations for UAF and then FIDO2. SDK failures report their own
 * result type and message and go to OperationResultListener as DELETE_REG. JSON errors take the
 * generic handleException path. The activity proxy is finished on every path.
 */
package com.dorrotro.android.client.appsdk_plus.management;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.R;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.OperationResultListener;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.BaseTask;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteManageRegistrationTask extends BaseTask<ActivityProxy> {
    private final IManageRegistrationsLiveData registrationsLiveData;
    private final SessionData sessionData;
    private final HashMap<String, String> params;
    private final JSONObject object;
    private final AppSDKPlus appSdk;

    DeleteManageRegistrationTask(AppSDKPlus appSdk, SessionData sessionData,
                                        HashMap<String, String> params,
                                        JSONObject object,
                                        IManageRegistrationsLiveData registrationsLiveData) {
        this.appSdk = appSdk;
        this.sessionData = sessionData;
        this.params = null;
        this.registrationsLiveData = registrationsLiveData;
        this.object = object;
    }

    @Override
    protected void doInBackground(ActivityProxy... actProxy) {
        ActivityProxy activityProxy = actProxy[0];
        try {
            // An object with a handle targets one registration. A null object, or one without a
            // handle, falls through to deleting all registrations.
            if(object != null && object.has("handle")) {
                String handle = object.getString("handle");
                // An empty handle skips the SDK call yet still reaches the success report below.
                if(!handle.isEmpty())
                    appSdk.deleteRegistration(activityProxy, sessionData, handle, params);
            } else {
                deleteAllProtocols(activityProxy);
            }
            registrationsLiveData.onRemoveCompleted(ResultType.SUCCESS, null);
        } catch (AppSDKException e) {
            registrationsLiveData.onRemoveCompleted(e.getResultType(), e.getResultType().getErrorMessage(activityProxy.getApplicationContext()));
            OperationResultListener.getInstance(activityProxy.getApplicationContext()).onFailure(OperationResultListener.ListenerOperationType.DELETE_REG,e,params);
        } catch (JSONException e) {
            handleException( new RuntimeException(e),  actProxy);
        } finally {
            // Runs after success, after either catch and on any uncaught exception, so the proxy
            // is finished on every exit.
            activityProxy.finish();
        }
    }

    /**
     * Succeeds if at least one protocol's delete-all call succeeds. If UAF fails and FIDO2
     * succeeds, nothing is thrown; if both fail, the FIDO2 exception, being the last, is rethrown.
     * AppSDKException must be unchecked, since it is thrown here without a throws clause.
     */
    private void deleteAllProtocols(ActivityProxy activityProxy) {
        AppSdkPlusConfig config = new AppSdkPlusConfig(appSdk.getAppSdkPlusConfig());
        AppSDKException lastException = null;
        boolean success = false;

        ProtocolType[] protocols = {ProtocolType.UAF, ProtocolType.FIDO2};
        for(ProtocolType protocol : protocols) {
            config.protocolType = protocol;
            // Each protocol gets its own AppSDKPlus, built from the config with the protocolType
            // just set. This local variable shadows the appSdk field.
            AppSDKPlus appSdk = new AppSDKPlus(config, activityProxy.getApplicationContext());
            try {
                appSdk.deleteAllRegistrations(activityProxy, sessionData, params);
                success = true;
            } catch (AppSDKException e) {
                lastException = e;
            }
        }
        if(!success) {
            throw lastException;
        }
    }

    @Override
    protected void handleException( RuntimeException exception,  ActivityProxy... actProxy) {
        ActivityProxy activityProxy = actProxy[0];
        registrationsLiveData.onRemoveCompleted(
                ResultType.FAILURE,
                UiConfig.getText(activityProxy.getApplicationContext(), UIConfigTags.GLOBAL_LEVEL, "error_default",
                        R.string.nnl_result_default));

        OperationResultListener.getInstance(activityProxy.getApplicationContext()).onFailure(OperationResultListener.ListenerOperationType.DELETE_REG,
                new AppSDKException(ResultType.FAILURE, exception), params);
    }
}
