package com.dorrotro.android.client.appsdk.adaptive.register;

import android.app.Activity;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveCore;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveJob;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveResult;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdaptiveRegister {

    private final AppSdkPlusConfig config;

    private AdaptiveMethod method = null;

    public AdaptiveRegister(AppSdkPlusConfig config) {
        this.config = config;
    }

    /**
     *
     * @param activity a current activity
     * @param sessionData the session data
     * @param methodType the type of the method to register
     * @return the result of the registration
     * @throws AppSDKException if the registration fails
     */
    @Deprecated
    public AdaptiveResult process(Activity activity, SessionData sessionData, String methodType) throws AppSDKException {
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        try {
            return process(proxy, sessionData, methodType);
        } finally {
            proxy.finish();
        }
    }

    /**
     * @param activity a current activity
     * @param sessionData the session data
     * @param methodType the type of the method to register
     * @return the result of the registration
     * @throws AppSDKException if the registration fails
     */
    public AdaptiveResult process(ActivityProxy activity, SessionData sessionData, String methodType) throws AppSDKException {
        // create core
        AdaptiveCore core = new AdaptiveCore(activity.getApplicationContext(), config);

        // initialize register API
        AdaptiveJob job = core.startRegister(sessionData);

        // find specific method
        List<AdaptiveMethod> methods = core.getMethods(sessionData, null);

        method = null;
        if (methods != null) {
            for (AdaptiveMethod m : methods) {
                if (m.checkMethodType(methodType)) {
                    method = m;
                    break;
                }
            }
        }

        // create if not found
        if (method == null) {
            method = new AdaptiveMethod(methodType, null);
        }

        // and register
        List<AdaptiveMethod> m = new ArrayList<>();
        m.add(method);
        return job.processMethod(activity, m, null);
    }
}
