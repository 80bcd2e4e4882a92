/*
 * Builds the JSON request body that chooses an out-of-band mode. The constructor wraps its five
 * options in a nested OobMode, and toJSON turns the object into a Gson tree whose only top-level
 * key is oobMode.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.appsdk_plus.SessionDataSerializer;

public class OobModeRequestData {
    @Expose
    public final OobMode oobMode;

    public OobModeRequestData(boolean show_qr, boolean show_raw, boolean send_notification,
                              String web_url, String qr_type) {
        oobMode = new OobMode(show_qr, show_raw, send_notification, web_url, qr_type);
    }

    public JsonObject toJSON() {
        try {
            final Gson gson = new GsonBuilder()
                    .registerTypeAdapter(SessionData.class, new SessionDataSerializer())
                    .create();
            // Gson's default settings leave out null fields. A null web_url or qr_type therefore
            // drops webUrl or qrType from the tree instead of writing null.
            return gson.toJsonTree(this, OobModeRequestData.class).getAsJsonObject();
        } catch (JsonParseException jsonParseException) {
            // The Gson failure is rethrown as AppSDKException with ResultType.FAILURE, keeping the
            // original exception as its cause.
            throw new AppSDKException(ResultType.FAILURE, jsonParseException);
        }
    }
    /**
     * Field names become the JSON keys. For example, show_qr=true and send_notification=false give
     * "qr": true and "push": false. The private constructor means only the enclosing class creates
     * these objects.
     */
    public static class OobMode {
        @Expose
        public final boolean qr;
        @Expose
        public final boolean rawData;
        @Expose
        public final boolean push;
        @Expose
        public final String webUrl;
        @Expose
        public final String qrType;

        private OobMode(boolean show_qr, boolean show_raw, boolean send_notification,
                        String web_url, String qr_type) {
            qr = show_qr;
            rawData = show_raw;
            push = send_notification;
            webUrl = web_url;
            qrType = qr_type;
        }
    }
}
