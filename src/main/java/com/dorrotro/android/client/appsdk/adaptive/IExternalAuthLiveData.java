package com.dorrotro.android.client.appsdk.adaptive;

/**
 * IExternalAuthLiveData is an interface which is used to receive authentication data.
 */
public interface IExternalAuthLiveData {
    void onGetCredential(String protocol, String message);
}
