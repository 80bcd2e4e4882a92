package com.dorrotro.android.uaf.framework.service;

import android.content.Context;

import com.garletra.uaf.ver0100.engine.UafEngine;
import com.garletra.uaf.ver0100.types.UafException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.extension.ExtensionManager;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.IAuthenticatorFilter;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import java.util.List;

/**
 * Runs one UAF protocol message through the {@link UafEngine}.
 */
public class UafProcessor {

    private static final String TAG = "UafProcessor";

    /**
     * The state of one UAF request: its caller, options and the additional data of the result.
     */
    public static class UafRequestTask {
        public Context mContext;
        public ActivityProxy mActivityProxy;
        public int mCallingPid;
        public int mCallingUid;
        public String mCallerPkgName;
        public String mOrigin;
        public boolean mIsLocal;
        public boolean mCheckPolicy;
        public String mChannelBindings;
        public boolean mShowWhenLocked;
        public boolean mRetryOnCancel;
        public List<IAuthenticatorFilter> mAuthenticatorFilters;
        public final JsonObject mAdditionalData = new JsonObject();

        public void addAdditionalData(String key, JsonElement value) {
            mAdditionalData.add(key, value);
        }
    }

    private final UafEngine engine = new UafEngine();

    /**
     * Processes a UAF protocol message.
     *
     * @param requestTask the request
     * @param uafProtocolMessage JSON array of UAF requests; the one of a supported version is processed
     * @return JSON array with the UAF response, an empty string when there is none (Dereg, policy check)
     * @throws UafException when the operation fails
     */
    public String process(UafRequestTask requestTask, String uafProtocolMessage) {
        JsonElement request = selectRequest(uafProtocolMessage);
        Object message = engine.parseRequest(request);

        ExtensionManager em = engine.startExtensionProcessing(requestTask, message);

        JsonElement response;
        while (true) {
            List<Authenticator> authenticators = engine.getAuthenticators(requestTask, message);
            if (requestTask.mCheckPolicy) {
                return "";
            }
            try {
                response = engine.process(requestTask, message, authenticators);
                break;
            } catch (UafException e) {
                // The user cancelled at the authenticator: offer the choice again
                if (e.error() != Outcome.CANCELED || !requestTask.mRetryOnCancel) {
                    throw e;
                }
                Logger.i(TAG, "Cancelled at the authenticator, choosing again");
            }
        }

        if (response == null) {
            return "";
        }
        if (em != null) {
            response = engine.finishExtensionProcessing(response, em);
        }
        JsonArray responses = new JsonArray();
        responses.add(response);
        return responses.toString();
    }

    // The first request of UAF version 1.0, else of 1.1
    private static JsonElement selectRequest(String uafProtocolMessage) {
        JsonArray requests;
        try {
            requests = JsonParser.parseString(uafProtocolMessage).getAsJsonArray();
        } catch (JsonParseException | IllegalStateException | NullPointerException e) {
            throw new UafException(Outcome.PROTOCOL_ERROR, "The UAF message is not a JSON array");
        }
        for (int minor = 0; minor <= 1; minor++) {
            for (JsonElement request : requests) {
                try {
                    JsonObject upv = request.getAsJsonObject().getAsJsonObject("header").getAsJsonObject("upv");
                    if (upv.get("major").getAsInt() == 1 && upv.get("minor").getAsInt() == minor) {
                        return request;
                    }
                } catch (RuntimeException e) {
                    Logger.w(TAG, "Skipping a request without a version", e);
                }
            }
        }
        throw new UafException(Outcome.PROTOCOL_ERROR, "No request of a supported version");
    }
}
