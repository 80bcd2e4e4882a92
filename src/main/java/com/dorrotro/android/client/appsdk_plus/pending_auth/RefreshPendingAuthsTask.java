/*
 * Background task that fetches pending authentications for one session and reports them to a
 * live-data listener. It builds an AppSDKPlus from the first Context passed in and queries it with
 * the session and extra parameters. On success it sends the list with SUCCESS; when a
 * RuntimeException reaches handleException, it sends an empty list with FAILURE and the exception
 * message.
 */
package com.dorrotro.android.client.appsdk_plus.pending_auth;

import android.content.Context;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.BaseTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RefreshPendingAuthsTask extends BaseTask<Context> {
    private final IPendingAuthsLiveData listener;
    private final AppSdkPlusConfig config;
    private final SessionData session;
    private final HashMap<String, String> extraParams;

    /**
     * Package-private, so only classes in this package can create the task.
     */
    RefreshPendingAuthsTask(IPendingAuthsLiveData liveData, AppSdkPlusConfig config,
                            SessionData session, HashMap<String, String> extraParams) {
        this.listener = liveData;
        this.config = config;
        this.session = session;
        this.extraParams = extraParams;
    }

    @Override
    protected void doInBackground(Context... contexts) {
        // Only the first Context is used, so at least one must be supplied.
        AppSDKPlus sdk = new AppSDKPlus(config, contexts[0]);
        List<PendingAuth> pendingAuths = sdk.getPendingAuths(session, extraParams);
        // The message is null on success; the list is passed through exactly as the SDK returns
        // it.
        listener.setPendingAuths(pendingAuths, ResultType.SUCCESS, null);
    }

    @Override
    protected void handleException(RuntimeException ex, Context... contexts) {
        // Failure sends an empty list instead of null, and the message itself may be null.
        listener.setPendingAuths(new ArrayList<>(), ResultType.FAILURE, ex.getMessage());
    }
}
