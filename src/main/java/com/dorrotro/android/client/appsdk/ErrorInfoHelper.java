/*
 * Records error details in the additional-data JsonObject of an AppSDKException, under the fixed
 * keys declared here, with one setter per key. Each setter wraps its value as a JsonPrimitive and
 * hands it to put, which creates the object on first use and stores the value.
 */
package com.dorrotro.android.client.appsdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Adds error details (correlation id, status codes, operation, ...) to the additional data of an {@link AppSDKException}
 */
public class ErrorInfoHelper {

    /**
     * Keys under which the setters store their values in the additional data.
     */
    public static final String CORRELATION_ID = "correlationId";
    public static final String SERVER_STATUS_CODE = "serverStatusCode";
    public static final String HTTP_STATUS_CODE = "httpStatusCode";
    public static final String OPERATION_TYPE = "operationType";
    public static final String FACET_ID = "facetId";
    public static final String ADDITIONAL_ERROR_INFO = "additionalErrorInfo";

    public static void setCorrelationID(AppSDKException exception, String correlationId) {
        put(exception, CORRELATION_ID, correlationId == null ? null : new JsonPrimitive(correlationId));
    }

    public static void setServerStatusCode(AppSDKException exception, String statusCode) {
        put(exception, SERVER_STATUS_CODE, statusCode == null ? null : new JsonPrimitive(statusCode));
    }

    public static void setHttpStatusCode(AppSDKException exception, String statusCode) {
        put(exception, HTTP_STATUS_CODE, statusCode == null ? null : new JsonPrimitive(statusCode));
    }

    public static void setOperationType(AppSDKException exception, String operationType) {
        put(exception, OPERATION_TYPE, operationType == null ? null : new JsonPrimitive(operationType));
    }

    /**
     * Stores the enum's name; for example, INIT_AUTH is stored as the string "INIT_AUTH".
     */
    public static void setOperationType(AppSDKException exception, OperationType operationType) {
        setOperationType(exception, operationType == null ? null : operationType.name());
    }

    public static void setFacetId(AppSDKException exception, String facetId) {
        put(exception, FACET_ID, facetId == null ? null : new JsonPrimitive(facetId));
    }

    public static void setAdditionalErrorInfo(AppSDKException exception, JsonObject additionalErrorInfo) {
        put(exception, ADDITIONAL_ERROR_INFO, additionalErrorInfo);
    }

    /**
     * A null exception or value is ignored, so passing null never removes an earlier entry. A
     * second value for the same key replaces the first, because JsonObject.add overwrites.
     */
    private static void put(AppSDKException exception, String key, JsonElement value) {
        if (exception == null || value == null) {
            return;
        }
        JsonObject data = exception.getAdditionalData();
        if (data == null) {
            data = new JsonObject();
            exception.setAdditionalData(data);
        }
        data.add(key, value);
    }
}
