/*
 * Callbacks through which the authentication controller states push what the UI should show: the
 * methods to offer, the sign-in and sign-up pages, passkey and out-of-band methods, and the final
 * result.
 */
package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;
import com.dorrotro.android.client.appsdk.adaptive.MethodUIFactory;

import java.util.HashMap;
import java.util.List;

/**
 * IAuthenticationLiveData is an interface which is used by the {@link AuthenticationController} states to update the authentication UI.
 */
public interface IAuthenticationLiveData {

    /**
     * The methods arrive as a list of lists, together with the operation and a result type and
     * message.
     */
    void setMethods(List<List<AdaptiveMethod>> methods, MethodUIFactory.Operation opType, ResultType resultType, String message);

    void onOperationCompleted(ResultType resultType, String message);

    void showSignInPage(HashMap<String, String> signInParameters);

    void showSignUpOption(HashMap<String, String> signUpOption);

    void showPasskeyMethod(List<AdaptiveMethod> methods);

    void showOobMethod(List<AdaptiveMethod> methods);

    void onPasskeyCheckResult(boolean passkeyEnabled);
}
