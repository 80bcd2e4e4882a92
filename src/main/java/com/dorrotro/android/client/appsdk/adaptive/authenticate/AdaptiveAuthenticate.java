package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveCore;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveResponse;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Logger;

import java.util.HashMap;

public class AdaptiveAuthenticate {

    private final AppSdkPlusConfig config;

    public AdaptiveAuthenticate(AppSdkPlusConfig config) {
        this.config = config;
    }


    /**
     * Check if there is an authentication method which make it possible for user to authenticate
     *
     * @param activity activity in which the process take place
     * @param userName  user
     * @param sessionData session data
     * @param extras extra parameters
     */
    @Deprecated
    @SuppressWarnings("unused")
    public void checkPossible(Activity activity, final String userName, SessionData sessionData,
                              final HashMap<String, String> extras) {

        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);

        try {

            checkPossible(proxy, userName, sessionData, extras);
        } finally {

            proxy.finish();
        }
    }

    /**
     * Check if there is an authentication method which make it possible for user to authenticate
     *
     * @param proxy proxy of the calling activity
     * @param userName  user
     * @param sessionData session data
     * @param extras extra parameters
     * @throws AppSDKException with NO_MATCH if no authentication sequence can be completed
     */
    @SuppressWarnings("unused")
    public void checkPossible(ActivityProxy proxy, final String userName, SessionData sessionData,
                              final HashMap<String, String> extras) throws AppSDKException {

        final Context applicationContext = proxy.getApplicationContext();

        AdaptiveResponse response =
                new AdaptiveCore(applicationContext, config).startAuthenticate(sessionData, userName)
                    .getSequences(extras, proxy);

        if (response.authSequences.isEmpty()) {
            return;
        }

        for (AdaptiveResponse.AuthMethods methodsList : response.authSequences.values()) {

            boolean isMatch = true;
            for (AdaptiveMethod method : methodsList.methods) {
                switch (method.type) {
                    case "FIDO Auth":

                        JsonObject message = (new Gson()).toJsonTree(method.data).getAsJsonObject();

                        String rpParameters = message.get("message").getAsString();

                        try {
                            final AppSDK2 appsdk = new AppSDK2(applicationContext, config.protocolType);

                            AppSDK2.RPData rpData = new AppSDK2.RPData().setCallerActivityProxy(proxy).setCheckPolicy(true).setRemote(false);

                            AppSDKPlus.initRpDataWithExtras(rpData, extras);
                            AppSDK2.ResponseData responseData = appsdk.process(rpData, rpParameters);

                            if (responseData.status != ResultType.SUCCESS) {
                                isMatch = false;
                            }
                        } catch (AppSDKException e) {
                            Logger.e("AdaptiveAuthenticate", e.getMessage(), e);
                            isMatch = false;
                        }
                        break;
                }

                if (!isMatch) {
                    break;
                }
            }

            if (isMatch) {
                return;
            }
        }

        throw new AppSDKException(ResultType.NO_MATCH);
    }
}
