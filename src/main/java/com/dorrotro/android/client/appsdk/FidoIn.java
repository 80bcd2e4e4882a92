package com.dorrotro.android.client.appsdk;

import android.app.Activity;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.extension.IExtensionList;
import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.Map;

/**
 * Input of {@link IAppSDK#process(FidoIn)}
 */
public class FidoIn {
    /**
     * UAF intent type (DISCOVER, UAF_OPERATION, CHECK_POLICY) or FIDO2 operation
     */
    @Expose
    public String uafIntent;
    /**
     * The FIDO protocol message from the server
     */
    @Expose
    public String fidoRequest;
    @Expose
    public boolean checkPolicyOnly;
    @Expose
    public Map<String, String> channelBindings;
    @Expose
    public String origin;
    public String userName;
    public String userDisplayName;
    public IExtensionList extensions;
    public boolean remote;
    public boolean sharedPasskeyEnabled;
    public boolean regUsedOnThisDevice = true;

    private Activity activity;
    private ActivityProxy callerActivityProxy;
    private boolean ownsCallerProxy = false;

    /**
     * @return the proxy of the caller activity; a proxy created here from the activity is finished by {@link #finishActivity()}
     */
    public ActivityProxy getCallerActivityProxy() {
        if (callerActivityProxy == null && activity != null) {
            callerActivityProxy = ActivityProxy.createFromActivity(activity);
            ownsCallerProxy = true;
        }
        return callerActivityProxy;
    }

    public FidoIn setCallerActivityProxy(ActivityProxy callerActivityProxy) {
        this.callerActivityProxy = callerActivityProxy;
        return this;
    }

    /**
     * @deprecated use {@link #setCallerActivityProxy(ActivityProxy)}
     */
    @Deprecated
    public FidoIn setCallerActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * Finishes the ActivityProxy created by getCallerActivityProxy. A proxy that was passed in is not finished.
     */
    public void finishActivity() {
        if (!ownsCallerProxy) return;

        callerActivityProxy.finish();
        callerActivityProxy = null;
        ownsCallerProxy = false;
    }
}
