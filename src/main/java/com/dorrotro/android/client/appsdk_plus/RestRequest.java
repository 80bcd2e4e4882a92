/*
 * Holds the fields of a request the client sends to the server and converts it to and from a Gson
 * JsonObject. Callers build it with chained setters, each returning the same instance, then call
 * toJSON; fromJSON rebuilds a request from a received object. Each conversion builds a new Gson
 * with a SessionData adapter registered, and a Gson parse failure is rethrown as an
 * AppSDKException carrying FAILURE.
 */
package com.dorrotro.android.client.appsdk_plus;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.OperationType;
import com.dorrotro.android.client.appsdk.ResultType;

import java.util.Map;

public class RestRequest implements Cloneable {
    public static RestRequest fromJSON(JsonObject jsonElement) {
        try {
           // A new Gson is built on every call; the registered deserializer applies to values
           // declared as SessionData.
           Gson gson = new GsonBuilder().registerTypeAdapter(SessionData.class, new SessionDataDeserializer()).create();
           return gson.fromJson(jsonElement, RestRequest.class);
        }
        catch (JsonParseException e) {
           throw new AppSDKException(ResultType.FAILURE, e);
        }
    }

    public static class App {
        @Expose public String name;
    }

    public static class Device {
        @Expose public String id;
    }

    public static class OobMode {
        @Expose public boolean qr;
        @Expose public AppSDKPlus.QRType qrType;
        @Expose public boolean rawData;
        @Expose public String webUrl;
    }

    public static class Transaction {
        @Expose public String id;
    }

    /**
     * Fields left null are dropped from toJSON's output, because the Gson here does not enable
     * serializeNulls.
     */
    @Expose public App app;
    @Expose public Device device;
    @Expose public String message;
    @Expose public String userName;
    @Expose public String displayName;
    @Expose public String additionalData;
    @Expose public OobMode oobMode;
    @Expose public Transaction transaction;
    @Expose public Integer needDetails;
    @Expose public String nnlData;
    @Expose public String handle;
    public String id;
    @Expose public String oobRefId;
    @Expose public String oobStatusHandle;
    @Expose public String authenticatorName;
    @Expose public String protocolFamily;
    @Expose public OperationType operation;
    @Expose public JsonObject optionsData;
    @Expose public JsonArray regData;
    @Expose public Map<String, String> sessionData;

    /**
     * A null name leaves any existing app in place rather than clearing it; a non-null name always
     * replaces it with a new App.
     */
    public RestRequest setAppName(String appName) {
        if (appName != null) {
            app = new App();
            app.name = appName;
        }
        return this;
    }

    /**
     * Follows the same rule as setAppName: null keeps the current device.
     */
    public RestRequest setDeviceId(String deviceId) {
        if (deviceId != null) {
            device = new Device();
            device.id = deviceId;
        }
        return this;
    }

    /**
     * Unlike the null-checking setters, this always builds a fresh OobMode. A null qrType or
     * webUrl is stored as null and then left out of the JSON.
     */
    public RestRequest setOobMode(boolean qr, AppSDKPlus.QRType qrType, String webUrl, boolean rawData) {
        oobMode = new OobMode();
        oobMode.qr = qr;
        oobMode.qrType = qrType;
        oobMode.webUrl = webUrl;
        oobMode.rawData = rawData;
        return this;
    }

    /**
     * Null leaves any earlier transaction unchanged.
     */
    public RestRequest setTransactionId(String transactionId) {
        if (transactionId != null) {
            this.transaction = new Transaction();
            this.transaction.id = transactionId;
        }

        return this;
    }

    /**
     * Writes every non-null field, nested objects included; for example, a request with only
     * message set becomes an object holding just message.
     */
    public JsonObject toJSON() {
        try {
            Gson gson = new GsonBuilder().registerTypeAdapter(SessionData.class, new SessionDataSerializer()).create();
            return gson.toJsonTree(this, RestRequest.class).getAsJsonObject();
        }
        catch (JsonParseException e) {
            throw new AppSDKException(ResultType.FAILURE, e);
        }
    }

    @Override
    public @NonNull RestRequest clone() {
        try {
            // Object.clone makes a shallow copy, so the clone shares App, Device, OobMode,
            // Transaction, the Json values and the map with the original, and changing one of
            // those nested objects shows in both.
            RestRequest ret = (RestRequest)super.clone();
            return ret;
        } catch (CloneNotSupportedException e) {
            throw new AppSDKException(ResultType.FAILURE, e);
        }
    }

    /**
     * Unlike the other setters, this rejects null with a FAILURE AppSDKException instead of
     * storing it.
     */
    public RestRequest setRequest(String request) {
        if (request != null) {
            message = request;
        }
        else {
            throw new AppSDKException(ResultType.FAILURE);
        }
        return this;
    }

    public RestRequest setAdditionalData(String additionalData) {
        this.additionalData = additionalData;
        return this;
    }

    public RestRequest setAuthenticatorName(String authenticatorName) {
        this.authenticatorName = authenticatorName;
        return this;
    }

    public RestRequest setCorrelationId(String correlationId) {
        id = correlationId;
        return this;
    }

    public RestRequest setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public RestRequest setHandle(String handle) {
        this.handle = handle;
        return this;
    }

    public RestRequest setNeedDetails(Integer needDetails) {
        this.needDetails = needDetails;
        return this;
    }

    public RestRequest setNnlData(String nnlData) {
        this.nnlData = nnlData;
        return this;
    }

    public RestRequest setOobRefId(String oobRefId) {
        this.oobRefId = oobRefId;
        return this;
    }

    public RestRequest setOobStatusHandle(String oobStatusHandle) {
        this.oobStatusHandle = oobStatusHandle;
        return this;
    }

    public RestRequest setOperation(OperationType operation) {
        this.operation = operation;
        return this;
    }

    public RestRequest setOptionsData(JsonObject optionsData) {
        this.optionsData = optionsData;
        return this;
    }

    public RestRequest setProtocolFamily(String protocolFamily) {
        this.protocolFamily = protocolFamily;
        return this;
    }

    public RestRequest setRegData(JsonArray regData) {
        this.regData = regData;
        return this;
    }
}
