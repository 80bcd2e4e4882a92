package com.dorrotro.android.client.appsdk_plus.registration;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AuthenticationData;

/**
 * Receives the results of the registrations and deregistrations started from {@link FidoRegisterFragment}.
 */
public interface IFidoRegistrationListener {

    void onRegisterCompleted(AuthenticationData authenticationData);

    void onRegisterFailed(ResultType resultType);

    void onDeregisterFailed(ResultType resultType);
}
