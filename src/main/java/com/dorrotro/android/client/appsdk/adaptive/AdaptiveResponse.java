/*
 * Turns the JSON body of an adaptive server response into a typed object. fromJson builds a Gson
 * instance that uses SessionDataDeserializer for the sessionData field. The authSequences field is
 * read through AuthSequenceTypeAdapter, and every other field maps straight by name. Parse errors
 * come back to the caller as an AppSDKException.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.appsdk_plus.SessionDataDeserializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdaptiveResponse {
    /**
     * One entry of authSequences: the methods offered for that sequence, plus the reason text sent
     * with them.
     */
    public static class AuthMethods {
        @Expose
        public String reason;
        @Expose
        public ArrayList<AdaptiveMethod> methods;
    }

    public static class RuleSetResult {
        @Expose
        public String action;
    }

    @Expose
    public String id;
    @Expose
    public List<String> userNames;
    @Expose
    public SessionData sessionData;
    @Expose
    public JsonObject additionalInfo;
    @Expose
    public JsonArray failedMethods;
    @Expose
    public int statusCode;
    /**
     * The adapter returns a LinkedHashMap, which this HashMap field can hold, so the sequences
     * keep the key order they had in the JSON.
     */
    @Expose
    @JsonAdapter(AuthSequenceTypeAdapter.class)
    public HashMap<String, AuthMethods> authSequences;
    @Expose
    public AdaptiveMethod method;
    @Expose
    public List<AdaptiveMethod> methods;
    @Expose
    public RuleSetResult ruleSetResult;
    @Expose
    public List<AdaptiveMethod> completedMethods;

    /**
     * A new Gson is built on every call. A JsonParseException, including a type mismatch such as a
     * string in statusCode, is wrapped in an AppSDKException with ResultType.FAILURE so callers
     * handle a single exception type.
     */
    public static AdaptiveResponse fromJson(JsonObject json) {

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(SessionData.class, new SessionDataDeserializer())
                .create();
        AdaptiveResponse adaptiveResponse;
        try {
            adaptiveResponse = gson.fromJson(json, AdaptiveResponse.class);
        } catch (final JsonParseException e) {
            throw new AppSDKException(ResultType.FAILURE, e);
        }
        return adaptiveResponse;
    }
}
