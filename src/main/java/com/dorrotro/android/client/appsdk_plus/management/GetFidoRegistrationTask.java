/*
 * Fetches the registration list from the SDK in a background task and publishes the outcome to a
 * live-data holder: the JSON array with SUCCESS, or null with the exception's result type when the
 * SDK throws AppSDKException.
 */
package com.dorrotro.android.client.appsdk_plus.management;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.BaseTask;
import com.dorrotro.android.client.utils.Logger;

import java.util.HashMap;

import org.json.JSONArray;

public class GetFidoRegistrationTask extends BaseTask<Void> {
    private final IManageRegistrationsLiveData registrationsLiveData;
    private final SessionData sessionData;
    private final AppSDKPlus appSdk;
    private final HashMap<String, String> params;
    private final static String TAG = "GetFidoRegistrationTask";

    GetFidoRegistrationTask(AppSDKPlus appSdk, SessionData sessionData, HashMap<String, String> params,
                            IManageRegistrationsLiveData registrationsLiveData) {
        this.appSdk = appSdk;
        this.sessionData = sessionData;
        this.params = params;
        this.registrationsLiveData = registrationsLiveData;
    }

    @Override
    protected void doInBackground(Void... arg0) {
        try {
            JSONArray result = appSdk.getRegistrations(sessionData, this.params);
            this.registrationsLiveData.setMethods(result, ResultType.SUCCESS,null);

        } catch( AppSDKException exception ) {
            Logger.e(TAG,"Problem getting registration list",exception);
            // A null list marks failure, so observers must check the result type before reading
            // the methods.
            this.registrationsLiveData.setMethods(null, exception.getResultType(), null);
        }
    }

    @Override
    protected void handleException( RuntimeException exception, Void... args) {
        // This handler only logs and never calls setMethods, so observers get no update for a
        // runtime failure.
        Logger.e(TAG,"Problem getting registration list",exception);
    }
}
