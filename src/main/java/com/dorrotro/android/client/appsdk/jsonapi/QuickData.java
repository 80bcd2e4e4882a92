/*
 * Builds and uses a small quick-authentication record. fromServer decodes a URL-safe Base64 JSON
 * message and keeps the first authenticator's keyID and aaid, an appID and the server's
 * quickAuthData. It returns all of these as a JSON string, or null when anything required is
 * missing. fromJson restores that record. generateChallenge then derives a time-based challenge
 * from it and clears the inputs it consumed.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.AppUtils;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.PBKDF2Helper;

import java.util.Calendar;
import java.util.List;

/** Quick authentication data kept on the device, just enough to recognize enrollments quickly
 and present meaningful information to the user.
 */
public class QuickData {
    @Expose
    public String keyID;//server assigned identifier for the given enrollment
    @Expose
    public String appID;//facetID as requested by relying party or computed from calling package signature
    @Expose
    public String aaid;
    @Expose
    public QuickAuthData quickAuthData = new QuickAuthData();

    public static String fromServer(String payloadBase64, Context context) {
        Server server;
        try {
            // A null argument, invalid Base64 or malformed JSON all throw RuntimeExceptions. The
            // catch below logs them and returns null instead of passing them to the caller.
            String payload = new String(Base64.decode(payloadBase64.getBytes(Charsets.utf8Charset), Base64.URL_SAFE), Charsets.utf8Charset);

            if (payload.isEmpty()) {
                return null;
            }
            server = new Gson().fromJson(payload, Message.class).server;
        } catch (RuntimeException ex) {
            Logger.w("QuickData", "Failed to retrieve QuickData from message", ex);
            return null;
        }

        if(server == null) {
            return null;
        }

        List<Server.AuthenticatorResult> authenticatorsResults = server.authenticatorsResult;
        // A record needs at least one authenticator result and a salt suffix. Without them, the
        // method returns null instead of a partial record.
        if (authenticatorsResults == null || authenticatorsResults.isEmpty() || server.quickAuthData == null || server.quickAuthData.saltSuffix == null) {
            return null;
        }

        QuickData result = new QuickData();

        String appID = server.appID;
        if (appID == null || appID.isEmpty()) {
            // When the server sends no appID, a facet ID is computed locally with SHA1 in its
            // place.
            appID = AppUtils.computeFacetID(context, null, AppUtils.Algorithm.SHA1);
        }


        result.appID = appID;
        // Only the first authenticator result is used. Any further entries are ignored.
        result.keyID = server.authenticatorsResult.get(0).keyID;
        result.aaid = server.authenticatorsResult.get(0).aaid;
        result.quickAuthData = server.quickAuthData;

        return result.toJson();
    }

    public void generateChallenge() {
        if(!isNotEmpty()) {
            throw new AppSDKException(ResultType.FAILURE, "Invalid or empty quick auth data");
        }
        // The current time in milliseconds feeds the challenge derivation. The same value is
        // stored in clientTime, so the challenge carries the timestamp it was built from.
        long iterationArg = Calendar.getInstance().getTimeInMillis();

        quickAuthData.challenge = PBKDF2Helper.generateChallenge(iterationArg, keyID, appID, quickAuthData.saltSuffix, quickAuthData.algorithm.minIterations, quickAuthData.keyLength);
        // This must run before minIterations is cleared below. Otherwise toString would be called
        // on null.
        quickAuthData.algorithm.iterations = quickAuthData.algorithm.minIterations.toString();
        quickAuthData.clientTime = String.valueOf(iterationArg);

        // After this, saltSuffix, minIterations and keyLength are null. They must be restored, for
        // example by reloading through fromJson, before another challenge can be derived.
        quickAuthData.algorithm.minIterations = null;
        quickAuthData.keyLength = null;
        quickAuthData.saltSuffix = null;
    }


    /**
     * Delegates entirely to quickAuthData. generateChallenge relies on this check before touching
     * its fields.
     */
    public boolean isNotEmpty() {
        return quickAuthData.isNotEmpty();
    }

    public static QuickData fromJson(String json) {
        return new Gson().fromJson(json, QuickData.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
