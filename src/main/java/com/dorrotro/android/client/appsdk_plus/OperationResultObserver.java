/*
 * Adapts listener callbacks into a LiveData stream. Each completion, failure or session-data
 * update is wrapped in an OperationResult and posted to one shared MutableLiveData, which
 * consumers reach through getLiveData.
 */
package com.dorrotro.android.client.appsdk_plus;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;

public class OperationResultObserver implements IOperationResultListener {
    private final MutableLiveData<OperationResult> liveData;

    public OperationResultObserver() {
        super();
        liveData = new MutableLiveData<>();

    }

    @Override
    public void onComplete(OperationResultListener.ListenerOperationType operationType, OperationData result, HashMap<String, String> extras) {
        // postValue lets callbacks arrive on any thread; LiveData delivers only the latest of
        // several values posted before the main thread runs.
        liveData.postValue(new OperationResult(true, operationType, result, null, extras, null));

    }

    @Override
    public void onFailure(OperationResultListener.ListenerOperationType operationType, RuntimeException exception, HashMap<String, String> extras) {
        liveData.postValue(new OperationResult(false, operationType, null, exception,extras, null));
    }

    @Override
    public void onSessionDataUpdated(SessionData sessionData) {
        // Reported as success with a null type, which separates session updates from operation
        // results.
        liveData.postValue(new OperationResult(true, null, null, null,null, sessionData));
    }

    public MutableLiveData<OperationResult> getLiveData() {
        return liveData;
    }

}
