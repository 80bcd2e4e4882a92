/*
 * Holds the authentication screen's state in a ViewModel so that it survives activity recreation.
 * The controller calls the IAuthenticationLiveData methods, and each one posts its argument to one
 * MutableLiveData that fragments observe through the getters. Because postValue is used, these
 * callbacks may come from any thread, and observers receive the values on the main thread. Beside
 * the LiveData, the class keeps the controller and records whether the sign-in page or a method
 * list was shown last. It also keeps a sign-in mode flag and a one-shot completion flag.
 */
package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;
import com.dorrotro.android.client.appsdk.adaptive.MethodUIFactory;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A ViewModel that protects UI from activity destroying/recreating
 */
public class AuthenticationViewModel extends ViewModel implements IAuthenticationLiveData {

    private final MutableLiveData<AuthResultParam> methodsLiveData = new MutableLiveData<>();
    private final MutableLiveData<HashMap<String, String>> signInPageData = new MutableLiveData<>();
    private final MutableLiveData<HashMap<String, String>> signUpOptionData = new MutableLiveData<>();
    private final MutableLiveData<Pair<ResultType, String>> operationResultData = new MutableLiveData<>();
    private final MutableLiveData<List<AdaptiveMethod>> oobMethodData = new MutableLiveData<>();
    private final MutableLiveData<List<AdaptiveMethod>> passkeyMethodData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> passkeyCheckData = new MutableLiveData<>();

    /**
     * Kept here so that a fragment recreated without a controller can recover it from this
     * ViewModel.
     */
    private AuthenticationController controller = null;

    /**
     * Tri-state: null until setMethods or showSignInPage has run, then TRUE after the sign-in page
     * or FALSE after a method list, whichever came last.
     */
    private Boolean firstPageFlag = null;
    private boolean signInMode = false;
    /**
     * Set by onOperationCompleted and cleared by showOperationResult, so after a completion only
     * the first caller reads true.
     */
    private final AtomicBoolean operationCompleted = new AtomicBoolean();

    /**
     * Bundles the four setMethods arguments into one value, so an observer receives the methods,
     * operation, result and message together.
     */
    public static class AuthResultParam {
        public final List<List<AdaptiveMethod>> methods;
        public final MethodUIFactory.Operation opType;
        public final ResultType resultType;
        public final String message;

        AuthResultParam(List<List<AdaptiveMethod>> methods, MethodUIFactory.Operation opType, ResultType resultType, String message) {
            this.methods = methods;
            this.opType = opType;
            this.resultType = resultType;
            this.message = message;
        }
    }

    @Override
    public void onOperationCompleted(ResultType resultType, String message) {
        operationCompleted.set(true);
        // postValue keeps only the latest pending value, so if several results are posted before
        // the main thread runs, observers see only the last one.
        operationResultData.postValue(new Pair<>(resultType, message));
    }

    @Override
    public void showOobMethod(List<AdaptiveMethod> oob) {
        oobMethodData.postValue(oob);
    }

    /**
     * Example: after one completion the first call returns true and a second call returns false
     * until onOperationCompleted runs again.
     */
    public Boolean showOperationResult() {
        // returns the completion flag and clears it
        return operationCompleted.getAndSet(false);
    }

    @Override
    public void onPasskeyCheckResult(boolean passkeyEnabled) {
        passkeyCheckData.postValue(passkeyEnabled);
    }

    @Override
    public void showPasskeyMethod(List<AdaptiveMethod> list) {
        passkeyMethodData.postValue(list);
    }

    @Override
    public void showSignUpOption(HashMap<String, String> signUpOption) {
        signUpOptionData.postValue(signUpOption);
    }

    @Override
    public void setMethods(List<List<AdaptiveMethod>> methods, MethodUIFactory.Operation opType, ResultType resultType, String message) {
        // Assigned before the methods are posted, so isFirstPage reports FALSE when observers
        // handle them.
        firstPageFlag = Boolean.FALSE;
        methodsLiveData.postValue(new AuthResultParam(methods, opType, resultType, message));
    }

    @Override
    public void showSignInPage(HashMap<String, String> signInParameters) {
        firstPageFlag = Boolean.TRUE;
        signInPageData.postValue(signInParameters);
    }

    public AuthenticationController getController() {
        return controller;
    }

    public MutableLiveData<AuthResultParam> getMethods() {
        return methodsLiveData;
    }

    public MutableLiveData<Pair<ResultType, String>> getOperationResult() {
        return operationResultData;
    }

    @Deprecated
    public MutableLiveData<Boolean> getPasskeyCheckResult() {
        return passkeyCheckData;
    }

    public MutableLiveData<List<AdaptiveMethod>> getShowOobMethod() {
        return oobMethodData;
    }

    public MutableLiveData<List<AdaptiveMethod>> getShowPasskeyMethod() {
        return passkeyMethodData;
    }

    public MutableLiveData<HashMap<String, String>> getShowSignInPage() {
        return signInPageData;
    }

    public MutableLiveData<HashMap<String, String>> getShowSignUpOption() {
        return signUpOptionData;
    }

    /**
     * Returns null until either page has been shown, so callers that unbox it must check for null
     * first.
     */
    public Boolean isFirstPage() {
        return firstPageFlag;
    }

    public boolean isSignInMode() {
        return signInMode;
    }

    public void setController(AuthenticationController controller) {
        this.controller = controller;
    }

    public void setSignInMode(boolean signInMode) {
        this.signInMode = signInMode;
    }
}
