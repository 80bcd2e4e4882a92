package com.dorrotro.android.client.appsdk;

import android.app.Activity;
import android.content.Context;

import com.dorrotro.android.client.utils.ActivityProxy;

/**
 * Protocol specific AppSDK: passes FIDO messages to a FIDO client and returns its response
 */
public interface IAppSDK {

    /**
     * Where the FIDO client runs: in this app, or in another app
     */
    enum ClientLocation {
        LOCAL_CLIENT,
        REMOTE_CLIENT
    }

    /**
     * Thrown when the SDK is used before {@link #init(Context)}
     */
    class InitNotCalledException extends RuntimeException {
        public InitNotCalledException() {
            super("init has not been called");
        }
    }

    /**
     * Initializes the SDK; must be called from a background thread.
     *
     * @return SUCCESS, ALREADY_INITIALIZED or an error
     */
    ResultType init(Context context);

    /**
     * Processes a FIDO request; blocks until the FIDO client answers.
     */
    FidoOut process(FidoIn fidoIn);

    /**
     * Cancels the ongoing process call
     */
    void cancel();

    ProtocolType getProtocolType();

    boolean hasPlatformAuthenticator(ActivityProxy activityProxy);

    @Deprecated
    boolean hasPlatformAuthenticator(Activity activity);

    ResultType checkAuthPossible(ActivityProxy activityProxy, String appId);

    @Deprecated
    ResultType checkAuthPossible(Activity activity, String appId);

    ResultType checkAuthPossible(ActivityProxy activityProxy, String appId, String userName);

    @Deprecated
    ResultType checkAuthPossible(Activity activity, String appId, String userName);

    void autoSetSignature(ActivityProxy activityProxy, String appId);

    @Deprecated
    void autoSetSignature(Activity activity, String appId);

    void autoSetSignature(ActivityProxy activityProxy, String appId, String aaid);

    @Deprecated
    void autoSetSignature(Activity activity, String appId, String aaid);

    void autoSetSignature(ActivityProxy activityProxy, String appId, String aaid, String[] acceptableAppFacets);

    @Deprecated
    void autoSetSignature(Activity activity, String appId, String aaid, String[] acceptableAppFacets);
}
