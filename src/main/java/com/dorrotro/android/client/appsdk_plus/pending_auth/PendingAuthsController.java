package com.dorrotro.android.client.appsdk_plus.pending_auth;

import android.app.Activity;
import android.content.Context;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.oobsdk.OobReceiver;
import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.HashMap;

/**
 * Encapsulates logic for {@link PendingAuthsFragment}.
 */
public class PendingAuthsController {
    private final AppSdkPlusConfig config;
    private final SessionData session;
    private final HashMap<String, String> extraParams;

    /**
     * Controller ctor.
     *
     * @param config AppSdkPlusConfig instance
     * @param session SessionData instance
     * @param extraParams Optional extra params
     */
    public PendingAuthsController(AppSdkPlusConfig config, SessionData session, HashMap<String, String> extraParams) {
        this.config = config;
        this.session = session;

        this.extraParams = new HashMap<>();
        if (extraParams != null) {
            this.extraParams.putAll(extraParams);
        }
    }

    /**
     * Authenticates and completes the specified pending auth request.
     *
     * @param activity An activity.
     * @param liveData The live data interface used to propagate the result
     *                 of the operation.
     * @param rawData The raw data of the pending auth request.
     */
    public void onApprovePendingAuth(Activity activity,
                                     IPendingAuthsLiveData liveData,
                                     String rawData) {
        OobReceiver receiver = OobReceiver.instance();
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        receiver.processMessage(proxy,
            rawData,
            new OobReceiver.ICompletionListener() {
                @Override
                public void onComplete(ActivityProxy activityProxy, ResultType result, String opid, AppSDK2.Operation operation) {
                    onRefresh(activity, liveData);
                    if (result.equals(ResultType.SUCCESS)) {
                        liveData.onApproveCompleted(result, null);
                    } else {
                        liveData.onApproveCompleted(result, result.getMessage(activity.getApplicationContext()));
                    }
                }
            },
            extraParams
        );
    }

    /**
     * Refreshes the list of pending auth requests.
     *
     * @param context An Android context object.
     * @param liveData The live data interface used to propagate the result
     *                 of the operation.
     */
    public void onRefresh(Context context, IPendingAuthsLiveData liveData) {
        new RefreshPendingAuthsTask(liveData, config, session, extraParams)
            .execute(context);
    }

    /**
     * Rejects the specified pending auth request.
     *
     * @param activity An activity.
     * @param liveData The live data interface used to propagate the result
     *                 of the operation.
     * @param rawData The raw data of the pending auth request.
     */
    public void onRejectPendingAuth(Activity activity,
                                    IPendingAuthsLiveData liveData,
                                    String rawData) {
        // The cancel flag applies to this request only.
        HashMap<String, String> rejectParams = new HashMap<>(extraParams);
        rejectParams.put("cancelPendingAuth", "true");
        OobReceiver receiver = OobReceiver.instance();
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        receiver.processMessage(proxy,
            rawData,
            new OobReceiver.ICompletionListener() {
                @Override
                public void onComplete(ActivityProxy activityProxy, ResultType result, String opid, AppSDK2.Operation operation) {
                    onRefresh(activity, liveData);
                    if (result.equals(ResultType.CANCELED)) {
                        liveData.onRejectCompleted(result, null);
                    } else {
                        liveData.onRejectCompleted(result, result.getMessage(activity.getApplicationContext()));
                    }
                }
            },
            rejectParams
        );
    }
}
