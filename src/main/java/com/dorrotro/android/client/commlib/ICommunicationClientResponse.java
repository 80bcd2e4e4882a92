package com.dorrotro.android.client.commlib;

/**
 * Receives the response of a request sent through an {@link ICommunicationClient}
 */
public interface ICommunicationClientResponse {

    void onError(String errorDescription);

    void onResponse(String address, Object responseData);

    void onRemoveRequest();
}
