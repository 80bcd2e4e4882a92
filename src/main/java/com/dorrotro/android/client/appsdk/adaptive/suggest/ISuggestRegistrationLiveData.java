package com.dorrotro.android.client.appsdk.adaptive.suggest;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;

import java.util.List;

/**
 * ISuggestRegistrationLiveData is an interface which is used by the {@link SuggestRegistrationController} to update the suggestion UI.
 */
public interface ISuggestRegistrationLiveData {

    void setMethods(List<List<AdaptiveMethod>> methods, ResultType resultType, String message);

    void onOperationCompleted(ResultType resultType, String message);

    void askPermission(boolean enforce);
}
