package com.dorrotro.android.client.appsdk;

import com.google.gson.JsonObject;

/**
 * Exception thrown by the AppSDK; carries the {@link ResultType} of the failed operation,
 * the subsystem that failed and additional error data (see {@link ErrorInfoHelper}).
 */
public class AppSDKException extends RuntimeException {

    /**
     * Part of the SDK in which the error occurred
     */
    public enum SubSystem {
        UAF,
        FIDO2,
        ADAPTIVE_ENGINE,
        NON_FIDO
    }

    private final ResultType resultType;
    private SubSystem subSystem;
    private JsonObject additionalData;

    public AppSDKException(ResultType resultType) {
        super(resultType.name());
        this.resultType = resultType;
    }

    public AppSDKException(ResultType resultType, String message) {
        super(message);
        this.resultType = resultType;
    }

    public AppSDKException(ResultType resultType, Throwable cause) {
        super(resultType.name(), cause);
        this.resultType = resultType;
    }

    public AppSDKException(ResultType resultType, String message, Throwable cause) {
        super(message, cause);
        this.resultType = resultType;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public SubSystem getSubSystem() {
        return subSystem;
    }

    public AppSDKException setSubSystem(SubSystem subSystem) {
        this.subSystem = subSystem;
        return this;
    }

    /**
     * @return additional error data, or null if none was set
     */
    public JsonObject getAdditionalData() {
        return additionalData;
    }

    public AppSDKException setAdditionalData(JsonObject additionalData) {
        this.additionalData = additionalData;
        return this;
    }
}
