/*
 * Keeps the sign-up UI state in a ViewModel, so it lasts as long as the ViewModel rather than one
 * view: two LiveData streams that the fragment observes, filled through the ISignUpLiveData
 * callbacks, plus a controller reference set from outside.
 */
package com.dorrotro.android.client.appsdk.adaptive.signup;

import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Map;

public class SignUpLiveData extends ViewModel implements ISignUpLiveData {

    private final MutableLiveData<Pair<Map<String, String>, Pair<SignUpError, String>>> showSignUpForm = new MutableLiveData<>();
    private final MutableLiveData<SignUpMethod> confirmMethod = new MutableLiveData<>();
    /**
     * Null until setController is called.
     */
    private SignUpController controller = null;

    @Override
    public void getSignUpData(Map<String, String> values, SignUpError error, String message) {
        // postValue may be called from any thread and delivers on the main thread. If several
        // posts happen before delivery, only the last one reaches observers.
        showSignUpForm.postValue(new Pair<>(values, new Pair<>(error, message)));
    }

    @Override
    public void confirmMethodRegistration(SignUpMethod method) {
        confirmMethod.postValue(method);
    }

    public MutableLiveData<SignUpMethod> getConfirmMethod() {
        return confirmMethod;
    }

    public SignUpController getController() {
        return controller;
    }

    public MutableLiveData<Pair<Map<String, String>, Pair<SignUpError, String>>> getShowSignUpForm() {
        return showSignUpForm;
    }

    public void setController(SignUpController c) {
        controller = c;
    }
}
