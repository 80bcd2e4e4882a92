package com.dorrotro.android.client.appsdk.adaptive.register;

import com.dorrotro.android.client.appsdk.ResultType;

import java.util.List;

/**
 * IRegistrationLiveData is an interface which is used by the {@link RegistrationController} to update the registration UI.
 */
public interface IRegistrationLiveData {

    void setMethods(List<MethodRegDisplay> methods, ResultType resultType, String message);

    void onOperationCompleted(ResultType resultType, String message);
}
