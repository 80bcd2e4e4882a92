package com.dorrotro.android.client.appsdk_plus.management;

import com.dorrotro.android.client.appsdk.ResultType;

import org.json.JSONArray;

/**
 * IManageRegistrationsLiveData is an interface which is used by the {@link ManageRegistrationController} to update the manage registrations UI.
 */
public interface IManageRegistrationsLiveData {

    void onRemoveCompleted(ResultType opStatus, String message);

    void onRenameCompleted(ResultType opStatus, String message);

    void setMethods(JSONArray jsonRegList, ResultType resultType, String message);
}
