/*
 * Renames a registered FIDO credential on a background thread. It puts the new name into a RegData
 * and passes it to appSdk.updateRegistration for the given regId. Failures go both to the live
 * data, as a result type with text, and to OperationResultListener as a RENAME_REG failure. The
 * caller is finished whether or not the update succeeded, and success itself is not posted to the
 * live data here.
 */
package com.dorrotro.android.client.appsdk_plus.registration;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.R;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.OperationResultListener;
import com.dorrotro.android.client.appsdk_plus.RegData;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.BaseTask;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;

import java.util.HashMap;

public class SetCredentialNameTask extends BaseTask<ActivityProxy> {

    /**
     * May be null, since FidoRegistrationController creates this task with null params.
     */
    private final HashMap<String, String> params;
    private final String regId;
    private final SessionData sessionData;
    private final String credentialName;
    private final IFidoRegistrationLiveData liveData;

    private final AppSDKPlus appSdk;

    /**
     * @param appSdk the customized AppSDK to perform the operation
     * @param sessionData the session data
     * @param params parameters which will be passed to the AppSDK operation listener.
     * @param regId the regId of the fidoMethod to be updated.
     * @param name the name to be set to the fidoMethod.
     * @param liveData the live data
     */
    public SetCredentialNameTask(AppSDKPlus appSdk, SessionData sessionData, HashMap<String, String> params, String regId, String name, IFidoRegistrationLiveData liveData) {
        this.appSdk = appSdk;
        this.sessionData = sessionData;
        this.params = params;
        this.regId = regId;
        this.credentialName = name;
        this.liveData = liveData;
    }

    @Override
    protected void doInBackground(ActivityProxy... args) {
        // Only the first argument is used, so execute must receive at least one ActivityProxy.
        ActivityProxy caller = args[0];

        try {
            // Only authenticatorName is filled in; every other RegData field keeps its default
            // value.
            RegData registryData = new RegData();
            registryData.authenticatorName = credentialName;

            appSdk.updateRegistration(caller, sessionData, regId, registryData, params);

        } catch (AppSDKException appEx) {
            // The live data receives the exception's own result type with its general error
            // message, while the listener always receives a new FAILURE exception instead of the
            // original one.
            liveData.onOperationCompleted(appEx.getResultType(), appEx.getResultType().getErrorMessage(caller.getApplicationContext()));
            OperationResultListener.getInstance(caller.getApplicationContext()).onFailure(OperationResultListener.ListenerOperationType.RENAME_REG, new AppSDKException(ResultType.FAILURE), params);
        } finally {
            // Runs after success, after an AppSDKException, and before any RuntimeException
            // propagates, so the caller is already finished when handleException runs.
            caller.finish();
        }
    }

    @Override
    protected void handleException(RuntimeException ex, ActivityProxy... callers) {
        ActivityProxy caller = callers[0];
        liveData.onOperationCompleted(ResultType.FAILURE, UiConfig.getText(caller.getApplicationContext(), UIConfigTags.GLOBAL_LEVEL, "error_default", R.string.nnl_result_default));
        OperationResultListener.getInstance(caller.getApplicationContext()).onFailure(OperationResultListener.ListenerOperationType.RENAME_REG, new AppSDKException(ResultType.FAILURE), params);
    }

}
