package com.dorrotro.android.client.appsdk_plus.pending_auth;

import com.dorrotro.android.client.appsdk.ResultType;

import java.util.List;

/**
 * IPendingAuthsLiveData is an interface which is used by the {@link PendingAuthsController} to update the pending authentications UI.
 */
public interface IPendingAuthsLiveData {

    void onApproveCompleted(ResultType result, String message);

    void onRejectCompleted(ResultType result, String message);

    void setPendingAuths(List<PendingAuth> pendingAuths, ResultType resultType, String message);
}
