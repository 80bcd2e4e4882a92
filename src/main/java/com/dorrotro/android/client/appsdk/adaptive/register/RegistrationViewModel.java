/*
 * Holds the registration screen's state across fragment recreation: the controller and two
 * LiveData streams that the controller writes through IRegistrationLiveData. Both writes use
 * postValue, so they may come from any thread and are delivered on the main thread, with posts
 * made before delivery collapsing to the last value.
 */
package com.dorrotro.android.client.appsdk.adaptive.register;

import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dorrotro.android.client.appsdk.ResultType;

import java.util.List;

public class RegistrationViewModel extends ViewModel implements IRegistrationLiveData {
    /**
     * Immutable bundle of one load result; the fragment reads only the list.
     */
    public static class RegResultParam {
        public final List<MethodRegDisplay> methodRegDisplays;
        public final ResultType resultType;
        public final String message;

        RegResultParam(List<MethodRegDisplay> methodRegDisplays, ResultType resultType, String message){
            this.methodRegDisplays = methodRegDisplays;
            this.resultType = resultType;
            this.message = message;
        }
    }

    private final MutableLiveData<RegResultParam> methodRegDisplayLiveData = new MutableLiveData<>();

    /**
     * first is the outcome, second the message, which is null for the successes the controller
     * reports.
     */
    private final MutableLiveData<Pair<ResultType, String>> operationResultLiveData = new MutableLiveData<>();

    /**
     * Set by BaseAdaptiveRegFragment when it is created with a controller, and read back when it
     * is recreated without one.
     */
    private RegistrationController controller = null;

    public RegistrationController getController() {
        return controller;
    }

    @Override
    public void onOperationCompleted(ResultType resultType, String message) {
        operationResultLiveData.postValue(new Pair<>(resultType, message));
    }

    @Override
    public void setMethods(List<MethodRegDisplay> methods, ResultType resultType, String message) {
        methodRegDisplayLiveData.postValue(new RegResultParam(methods, resultType, message));
    }

    public MutableLiveData<RegResultParam> getMethodRegDisplayLiveData() {
        return methodRegDisplayLiveData;
    }

    public MutableLiveData<Pair<ResultType, String>> getOperationResult() {
        return operationResultLiveData;
    }

    public void setController(RegistrationController controller) {
        this.controller = controller;
    }
}
