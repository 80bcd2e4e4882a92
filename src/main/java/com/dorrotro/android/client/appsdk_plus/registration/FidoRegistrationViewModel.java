/*
 * Exposes FIDO registration results to the UI as three LiveData streams: the method list,
 * operation outcomes, and requests to ask for a credential name. Tasks and the controller call the
 * IFidoRegistrationLiveData methods, and each of these posts a value that observers receive on the
 * main thread. The ViewModel can also hold a FidoRegistrationController, so one controller can be
 * kept for the lifetime of the ViewModel.
 */
package com.dorrotro.android.client.appsdk_plus.registration;

import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dorrotro.android.client.appsdk.ResultType;

import java.util.List;

public class FidoRegistrationViewModel extends ViewModel implements IFidoRegistrationLiveData {

    private final MutableLiveData<RegResultParam> fidoMethodsLiveData = new MutableLiveData<>();

    private final MutableLiveData<Pair<ResultType, String>> operationResult = new MutableLiveData<>();

    private final MutableLiveData<Pair<String,String>> askNameData = new MutableLiveData<>();
    @Override
    public void askCredentialName(String fidoMethodId, String authenticatorName) {
        // postValue is used because callers such as task doInBackground methods may run off the
        // main thread; if several posts arrive before the main thread runs, observers see only the
        // last one.
        askNameData.postValue(new Pair<>(fidoMethodId, authenticatorName));
    }

    @Override
    public void onOperationCompleted(ResultType resultType, String errorUrl) {
        // The second element holds whatever message text the caller passes, such as the error
        // message built by SetCredentialNameTask.
        operationResult.postValue(new Pair<>(resultType, errorUrl));
    }

    @Override
    public void setMethods(List<FidoMethod> fidoMethods, ResultType resultType, String message) {
        fidoMethodsLiveData.postValue(new RegResultParam(fidoMethods, resultType, message));
    }

    public MutableLiveData<Pair<String, String>> getAskNameData() {
        return askNameData;
    }

    /**
     * Immutable holder that keeps the given list reference, result type and message together in
     * one LiveData value.
     */
    public static class RegResultParam {
        public final List<FidoMethod> fidoMethods;
        public final ResultType resultType;
        public final String message;

        RegResultParam(List<FidoMethod> fidoMethods, ResultType resultType, String message) {
            this.fidoMethods = fidoMethods;
            this.resultType = resultType;
            this.message = message;
        }
    }

    /**
     * Null until setController is called.
     */
    private FidoRegistrationController controller = null;

    public FidoRegistrationController getController() {
        return controller;
    }

    public MutableLiveData<RegResultParam> getFidoMethodsLiveData() {
        return fidoMethodsLiveData;
    }

    public MutableLiveData<Pair<ResultType, String>> getOperationResult() {
        return operationResult;
    }

    public void setController(FidoRegistrationController controller) {
        this.controller = controller;
    }

}
