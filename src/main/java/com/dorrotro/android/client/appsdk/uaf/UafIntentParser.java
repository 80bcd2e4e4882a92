package com.dorrotro.android.client.appsdk.uaf;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import org.fidoalliance.uaf.client.UAFMessage;

/**
 * Reads the result intent of a UAF client into a {@link FidoOut}.
 */
public class UafIntentParser {

    private UafIntentParser() {
    }

    /**
     * Parses a UAF result intent (extras errorCode, message, discoveryData).
     *
     * @param intent result intent, null when the client returned none
     * @return result; FAILURE without an intent
     */
    public static FidoOut parseUafResponseIntent(Intent intent) {
        FidoOut fidoOut = new FidoOut();
        if (intent == null || intent.getExtras() == null) {
            return fidoOut.setStatus(ResultType.FAILURE);
        }

        fidoOut.fidoStatus = ResultType.fromOutcome(
                Outcome.fromUafErrorCode(intent.getShortExtra("errorCode", Outcome.FAILURE.getUafErrorCode())));
        fidoOut.discoveryData = intent.getStringExtra("discoveryData");

        String message = intent.getStringExtra("message");
        if (message != null) {
            try {
                UAFMessage uafMessage = new Gson().fromJson(message, UAFMessage.class);
                fidoOut.fidoResponse = uafMessage.uafProtocolMessage;
                fidoOut.responseParams = uafMessage.additionalData == null || uafMessage.additionalData.isEmpty()
                        ? null : uafMessage.additionalData;
            } catch (JsonParseException e) {
                Logger.e("UafIntentParser", "Invalid message in UAF result", e);
                fidoOut.fidoStatus = ResultType.PROTOCOL_ERROR;
            }
        }
        return fidoOut;
    }
}
