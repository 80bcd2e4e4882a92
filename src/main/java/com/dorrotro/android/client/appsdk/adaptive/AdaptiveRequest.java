package com.dorrotro.android.client.appsdk.adaptive;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.appsdk_plus.SessionDataSerializer;

import java.util.List;
import java.util.Locale;

public class AdaptiveRequest implements Cloneable {

    @Expose public AdaptiveOperation operation;
    @Expose public String id;
    @Expose public String userName; // userName of the registrant
    @Expose public SessionData sessionData; // session data of the caller
    @Expose public String message; // the authRequest or regRequest from appsdk
    @Expose public Transaction transaction;
    @Expose public String locale; // user's locale
    @Expose public String option;
    @Expose public List<AdaptiveMethod> methods; // list of methods
    @Expose public List<AdaptiveMethod> completedMethods; // list of methods the user has already completed
    @Expose public AdaptiveMethod method; // the method object which contains method type, method name, and method data
    @Expose public String ruleSetName; // rule set name passed by the caller
    @Expose public JsonObject contextData; // context data passed by the caller
    @Expose public JsonObject optionsData; // additional options passed by the caller
    public AdaptiveRequest(){
        locale = Locale.getDefault().getLanguage();
    }

    public JsonObject toJSON(){
        try {
            GsonBuilder gsonBuilder = new GsonBuilder().registerTypeAdapter(SessionData.class, new SessionDataSerializer()).excludeFieldsWithoutExposeAnnotation();
            Gson gson = gsonBuilder.create();
            return gson.toJsonTree(this, AdaptiveRequest.class).getAsJsonObject();
        } catch (JsonParseException e) {
            throw new AppSDKException(ResultType.FAILURE, e);
        }
    }

    @NonNull
    @Override
    public AdaptiveRequest clone() {
        try {
            return (AdaptiveRequest) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AppSDKException(ResultType.FAILURE, e);
        }
    }

    public static class Transaction {
        @Expose public String id;
    }

}
