package com.dorrotro.android.client.appsdk_plus.pending_auth;

import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dorrotro.android.client.appsdk.ResultType;

import java.util.List;

/**
 * Passed to the controller, which calls {@link IPendingAuthsLiveData} methods
 * to report back results of async calls.
 */
public class PendingAuthsViewModel extends ViewModel implements IPendingAuthsLiveData {
    private final MutableLiveData<PendingAuthResult> pendingAuthsLiveData = new MutableLiveData<>();
    private final MutableLiveData<Pair<ResultType, String>> approveCompletedLiveData = new MutableLiveData<>();
    private final MutableLiveData<Pair<ResultType, String>> rejectCompletedLiveData = new MutableLiveData<>();

    private PendingAuthsController controller = null;

    @Override
    public void onApproveCompleted(ResultType result, String message) {
        approveCompletedLiveData.postValue(new Pair<>(result, message));
    }

    @Override
    public void onRejectCompleted(ResultType result, String message) {
        rejectCompletedLiveData.postValue(new Pair<>(result, message));
    }

    @Override
    public void setPendingAuths(List<PendingAuth> pendingAuths, ResultType resultType, String message) {
        pendingAuthsLiveData.postValue(new PendingAuthResult(pendingAuths, resultType, message));
    }

    public MutableLiveData<Pair<ResultType, String>> getApproveCompletedLiveData() {
        return approveCompletedLiveData;
    }

    public PendingAuthsController getController() {
        return controller;
    }

    public MutableLiveData<PendingAuthResult> getPendingAuthsLiveData() {
        return pendingAuthsLiveData;
    }

    public MutableLiveData<Pair<ResultType, String>> getRejectCompletedLiveData() {
        return rejectCompletedLiveData;
    }

    public void setController(PendingAuthsController controller) {
        this.controller = controller;
    }

    /**
     * Contains the results of a refresh operation.
     */
    public static class PendingAuthResult {
        /**
         * If the operation succeeded, this contains the list of pending
         * auth requests.
         */
        public final List<PendingAuth> pendingAuths;

        /**
         * The result code
         */
        public final ResultType resultType;

        /**
         * If the operation failed, this contains a message that can be
         * displayed to the user.
         */
        public final String message;

        PendingAuthResult(List<PendingAuth> pendingAuths, ResultType resultType, String message) {
            this.pendingAuths = pendingAuths;
            this.resultType = resultType;
            this.message = message;
        }
    }
}
