/*
 * Models the server's reply: it parses the reply from a JSON string or JsonObject, writes it back
 * with toJSON, and maps the four-digit statusCode to a ResultType. The string parser delegates to
 * the JsonObject parser. As a result, malformed text fails with SERVER_ERROR, while text that
 * parses but does not fit the fields fails with INVALID_SERVER_RESPONSE.
 */
package com.dorrotro.android.client.appsdk_plus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;

public class RestResponse {
    public static RestResponse fromJSON(String jsonData) {
        // jsonData must not be null. An empty string yields a response with every field null, and
        // its getResultType is SERVER_ERROR because statusCode is null.
        if (jsonData.isEmpty()) {
            return new RestResponse();
        }
        try {
            // The top level must be a JSON object; for an array or primitive, getAsJsonObject
            // throws IllegalStateException, which this catch does not handle.
            JsonObject jsonObject = JsonParser.parseString(jsonData).getAsJsonObject();
            return fromJSON(jsonObject);
        } catch (JsonParseException e) {
            throw new AppSDKException(ResultType.SERVER_ERROR, e);
        }
    }

    public static class ModeResult {
        @Expose public QrCode qrCode;
        @Expose public String rawData;
    }

    public static class QrCode {
        @Expose public String qrImage;
    }

    @Expose public String id;
    @Expose public String message;
    @Expose public String userName;
    @Expose public String statusCode;
    @Expose public JsonArray registrations;
    @Expose public JsonArray pendingAuths;
    @Expose public String additionalData;
    @Expose public JsonObject additionalErrorInfo;
    @Expose public ModeResult modeResult;
    @Expose public String returnURL;
    @Expose public JsonObject additionalInfo;
    @Expose public String oobStatusHandle;
    /**
     * Declared as SessionData here, unlike in RestRequest, so the registered deserializer builds
     * it when reading.
     */
    @Expose public SessionData sessionData;
    @Expose public JsonObject push;

    public static final String SERVER_SUCCESS = "4000";
    public static final String SERVER_UVI_NOT_MATCH = "4001";
    public static final String SERVER_SUCCESS_OPTIONAL_CHECK = "4002";
    public static final String UAF_PENDING_STATUS_CODE = "4004";
    public static final String UAF_IN_PROGRESS_STATUS_CODE = "4005";
    public static final String SERVER_REG_NOT_FOUND = "4400";
    public static final String SERVER_SECURITY_EXCEPTION = "4402";
    public static final String RULESET_VERIFICATION_EXCEPTION = "4403";
    public static final String SERVER_USER_NOT_FOUND = "4430";
    public static final String SERVER_CANCELED = "4450";

    public JsonObject toJSON() {
        try {
            Gson gson = new GsonBuilder().registerTypeAdapter(SessionData.class, new SessionDataSerializer()).create();
            return gson.toJsonTree(this, RestResponse.class).getAsJsonObject();
        }
        catch (JsonParseException e) {
            throw new AppSDKException(ResultType.SERVER_ERROR, e);
        }
    }

    public ResultType getResultType() {
        // The string switch compares with equals, so "4002" gives SUCCESS and "4430" gives
        // SERVER_USER_NOT_FOUND. "4402", an unlisted code such as "4999", or a missing statusCode
        // all give SERVER_ERROR.
        if (statusCode != null) {
            switch (statusCode) {
                case SERVER_SUCCESS:
                case SERVER_SUCCESS_OPTIONAL_CHECK:
                // Pending and in-progress both count as SUCCESS, so a caller that needs to tell
                // them apart must read statusCode itself.
                case UAF_PENDING_STATUS_CODE:
                case UAF_IN_PROGRESS_STATUS_CODE:
                    return ResultType.SUCCESS;
                case SERVER_UVI_NOT_MATCH:
                    return ResultType.SERVER_UVI_NOT_MATCH;
                case RULESET_VERIFICATION_EXCEPTION:
                    return ResultType.SERVER_VERIFICATION_ERROR;
                case SERVER_USER_NOT_FOUND:
                    return ResultType.SERVER_USER_NOT_FOUND;
                case SERVER_REG_NOT_FOUND:
                    return ResultType.SERVER_REG_NOT_FOUND;
                case SERVER_CANCELED:
                    return ResultType.CANCELED;

                case SERVER_SECURITY_EXCEPTION:
                default:
                    return ResultType.SERVER_ERROR;
            }
        }
        else {
            return ResultType.SERVER_ERROR;
        }
    }

    /**
     * Wraps any Gson mapping failure as INVALID_SERVER_RESPONSE, which distinguishes it from the
     * SERVER_ERROR raised for text that is not JSON.
     */
    public static RestResponse fromJSON(JsonObject jsonElement) {
        try {
            Gson gson = new GsonBuilder().registerTypeAdapter(SessionData.class, new SessionDataDeserializer()).create();
            return gson.fromJson(jsonElement, RestResponse.class);
        }
        catch (JsonParseException e) {
            throw new AppSDKException(ResultType.INVALID_SERVER_RESPONSE, e);
        }
    }
}
