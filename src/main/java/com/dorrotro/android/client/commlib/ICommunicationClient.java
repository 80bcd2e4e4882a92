package com.dorrotro.android.client.commlib;

/**
 * Client that carries a request to a service module (a UAF client or an ASM) and hands back its response
 */
public interface ICommunicationClient {

    /**
     * @param protocol protocol or role of the wanted service modules
     * @return names (package names) of the service modules that can take requests
     */
    String[] getServiceModuleList(String protocol);

    /**
     * Sends a request; the response is handed to responseCallback.
     *
     * @return handle of the request
     */
    long sendRequest(String destination, String groupName, Object request, ICommunicationClientResponse responseCallback);

    /**
     * Sends a request without waiting for a response
     */
    void postRequest(String destination, String groupName, Object request);

    /**
     * Waits for the response of the request with the given handle
     */
    void waitForResponse(long requestHandle);

    /**
     * Removes the request with the given handle
     */
    void removeRequest(long requestHandle);
}
