package com.dorrotro.android.client.appsdk.adaptive.signup;

import java.util.Map;

/**
 * ISignUpLiveData is an interface which is used by the {@link SignUpController} to update the sign-up UI.
 */
public interface ISignUpLiveData {

    void getSignUpData(Map<String, String> values, SignUpError error, String message);

    void confirmMethodRegistration(SignUpMethod method);
}
