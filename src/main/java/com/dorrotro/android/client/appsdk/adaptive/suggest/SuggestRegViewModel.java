/*
 * Receives the controller's result callbacks and posts each one to its own LiveData, so code on
 * the controller's event-queue thread can reach UI observers. It also stores the controller for
 * the fragment. postValue works from any thread and delivers on the main thread. Several posts
 * made before delivery collapse into the last one.
 */
package com.dorrotro.android.client.appsdk.adaptive.suggest;

import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;

import java.util.List;

public class SuggestRegViewModel extends ViewModel implements ISuggestRegistrationLiveData {
    private final MutableLiveData<SuggestRegResultParam> methods = new MutableLiveData<>();
    private final MutableLiveData<Pair<ResultType, String>> operationResult = new MutableLiveData<>();
    private final MutableLiveData<Boolean> permissionRequest = new MutableLiveData<>();

    /**
     * Stays null until a fragment built with a controller calls setController.
     */
    private SuggestRegistrationController controller = null;

    public MutableLiveData<Boolean> getAskPermission() {
        return permissionRequest;
    }

    public SuggestRegistrationController getController() {
        return controller;
    }

    public MutableLiveData<SuggestRegResultParam> getMethods() {
        return methods;
    }
    public MutableLiveData<Pair<ResultType, String>> getOperationResult() {
        return operationResult;
    }

    public void setController(SuggestRegistrationController controller) {
        this.controller = controller;
    }

    @Override
    public void askPermission(boolean enforce) {
        // enforce is true when the controller's last methods response asked for
        // ENFORCE_REGISTRATION.
        permissionRequest.postValue(enforce);
    }

    @Override
    public void onOperationCompleted(ResultType resultType, String errMsg) {
        // errMsg is null when the controller reports SUCCESS.
        operationResult.postValue(new Pair<>(resultType, errMsg));
    }

    @Override
    public void setMethods(List<List<AdaptiveMethod>> methods, ResultType resultType, String errMsg) {
        // The list, type and message are bundled so that one observer gets them together.
        this.methods.postValue(new SuggestRegResultParam(methods, resultType, errMsg));
    }

    /**
     * An immutable holder; its package-private constructor is used only by setMethods.
     */
    public static class SuggestRegResultParam {
        public final List<List<AdaptiveMethod>> methods;
        public final ResultType resultType;
        public final String message;

        SuggestRegResultParam(List<List<AdaptiveMethod>> methods, ResultType resultType, String message) {
            this.methods = methods;
            this.resultType = resultType;
            this.message = message;
        }
    }
}
