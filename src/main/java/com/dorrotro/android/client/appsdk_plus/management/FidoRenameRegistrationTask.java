/*
 * Renames a registration in the background. It reads the handle from the JSON object, asks the SDK
 * to update that registration with the given RegData, and reports the outcome to
 * IManageRegistrationsLiveData through onRenameCompleted. Failures also go to
 * OperationResultListener as RENAME_REG, and the activity proxy is finished whatever the result.
 */
package com.dorrotro.android.client.appsdk_plus.management;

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

import org.json.JSONException;
import org.json.JSONObject;

public class FidoRenameRegistrationTask extends BaseTask<ActivityProxy> {
    private final IManageRegistrationsLiveData registrationsLiveData;
    private final SessionData sessionData;
    private final RegData regData;
    private final HashMap<String, String> params;
    private final JSONObject object;
    private final AppSDKPlus appSdk;


    public FidoRenameRegistrationTask(AppSDKPlus appSdk, SessionData sessionData, HashMap<String, String> params, JSONObject object, RegData regData, IManageRegistrationsLiveData registrationsLiveData) {
        this.appSdk = appSdk;
        this.sessionData = sessionData;
        this.params = params;
        this.object = object;
        this.regData = regData;
        this.registrationsLiveData = registrationsLiveData;
    }

    @Override
    protected void doInBackground(ActivityProxy... actProxy) {
        ActivityProxy activityProxy = actProxy[0];
        try {
            // A missing handle key makes getString throw JSONException before any SDK call, which
            // is then reported as a generic failure.
            appSdk.updateRegistration(activityProxy, sessionData, object.getString("handle"), regData, this.params);

            registrationsLiveData.onRenameCompleted(ResultType.SUCCESS, null);
        } catch (JSONException e) {
            // Generic FAILURE with the default error text from UiConfig, the same report
            // handleException makes.
            registrationsLiveData.onRenameCompleted(
                    ResultType.FAILURE,
                    UiConfig.getText(activityProxy.getApplicationContext(), UIConfigTags.GLOBAL_LEVEL, "error_default",
                            R.string.nnl_result_default));
            OperationResultListener.getInstance(activityProxy.getApplicationContext()).onFailure(OperationResultListener.ListenerOperationType.RENAME_REG, new AppSDKException(ResultType.FAILURE), this.params);

        }  catch (AppSDKException e) {
            // The live data gets the SDK's own result type and localized message. The listener is
            // given a new plain FAILURE exception rather than e.
            registrationsLiveData.onRenameCompleted(e.getResultType(), e.getResultType().getErrorMessage(activityProxy.getApplicationContext()));
            OperationResultListener.getInstance(activityProxy.getApplicationContext()).onFailure(OperationResultListener.ListenerOperationType.RENAME_REG, new AppSDKException(ResultType.FAILURE), this.params);
        }  finally {
            // Finishing in finally closes the proxy on success and on both handled failures alike.
            activityProxy.finish();
        }
    }

    @Override
    protected void handleException( RuntimeException exception,  ActivityProxy... actProxy) {
        ActivityProxy activityProxy = actProxy[0];

        registrationsLiveData.onRenameCompleted(
                ResultType.FAILURE,
                UiConfig.getText(activityProxy.getApplicationContext(), UIConfigTags.GLOBAL_LEVEL, "error_default",
                        R.string.nnl_result_default));

        OperationResultListener.getInstance(activityProxy.getApplicationContext()).onFailure(OperationResultListener.ListenerOperationType.RENAME_REG, new AppSDKException(ResultType.FAILURE), this.params);
    }
}
