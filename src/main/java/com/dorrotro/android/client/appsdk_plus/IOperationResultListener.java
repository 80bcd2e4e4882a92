package com.dorrotro.android.client.appsdk_plus;

import com.google.gson.JsonObject;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * Represents the class for thread blocking operation result listener.
 */
public interface IOperationResultListener {

    /**
     *  Method called for informing the operation result is successful.
     *
     * @param operationType
     *          the type of operation needed to be handled.
     * @param data
     *          the data of result.
     * @param extras
     *          complementary data.
     */
    void onComplete(OperationResultListener.ListenerOperationType operationType, OperationData data, HashMap<String, String> extras);

    /**
     *  Method called for sending back the error.
     *
     * @param operationType
     *          operation type
     * @param e
     *          error data
     * @param extras
     *          complementary data
     */
    void onFailure(OperationResultListener.ListenerOperationType operationType, RuntimeException e, HashMap<String, String> extras);

    class OperationData {
        public String username;
        public String handle;
        public JSONArray registrations;
        public String quickData;
        public String protocolFamily;
        // additional information, like location
        public JsonObject additionalInfo;
        public String authenticatorAttachment;
    }

    default void onSessionDataUpdated(SessionData newSessionData) {
    }
}
