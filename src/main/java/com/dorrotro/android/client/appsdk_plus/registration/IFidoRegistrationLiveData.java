package com.dorrotro.android.client.appsdk_plus.registration;

import com.dorrotro.android.client.appsdk.ResultType;

import java.util.List;

/**
 * IFidoRegistrationLiveData is an interface which is used by the {@link FidoRegistrationController} to update the registration UI.
 */
public interface IFidoRegistrationLiveData {

    void askCredentialName(String fidoMethodId, String authenticatorName);

    void onOperationCompleted(ResultType resultType, String message);

    void setMethods(List<FidoMethod> fidoMethods, ResultType resultType, String message);
}
