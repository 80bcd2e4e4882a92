/*
 * Turns a Gson array of pending authentication entries into PendingAuth objects in array order.
 * Each entry must carry rawData and remainingTimeMillis. Title is filled only when a transaction
 * block exists, and statusCode and deviceInfo only when a push block exists; otherwise those
 * fields stay null.
 */
package com.dorrotro.android.client.appsdk_plus.pending_auth;

import android.os.Build;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class PendingAuth {
    public String title;
    public final String rawData;
    public final String remainingTime;
    public String statusCode;
    public String deviceInfo;

    public PendingAuth(String rawData, String remainingTime) {
        this.rawData = rawData;
        this.remainingTime = remainingTime;
    }

    public static List<PendingAuth> parsePendingAuths(JsonArray pendingAuths) {
        // Returns null rather than an empty list. JsonArray.forEach relies on Iterable.forEach,
        // which is only available from API level N.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || pendingAuths == null) {
            return null;
        }
        List<PendingAuth> list = new ArrayList<>();
        pendingAuths.forEach(p -> {
            JsonObject pendingAuth = p.getAsJsonObject();
            // Both keys are required: if either is absent, get returns null and getAsString
            // throws, which aborts the whole parse, not just this entry.
            PendingAuth request = new PendingAuth(
                pendingAuth.get("rawData").getAsString(),
                pendingAuth.get("remainingTimeMillis").getAsString()
            );

            if (pendingAuth.has("transaction")) {
                JsonObject transaction = pendingAuth.getAsJsonObject("transaction");
                String transactionText = transaction.get("text").getAsString();
                // URL_SAFE expects '-' and '_' in place of '+' and '/'. The bytes become a String
                // in the platform default charset.
                byte[] decoded = Base64.decode(transactionText, Base64.URL_SAFE);
                request.title = new String(decoded);
            }

            if (pendingAuth.has("push")) {
                JsonObject push = pendingAuth.getAsJsonObject("push");
                String status = push.get("status").getAsString();
                request.statusCode = status;

                // Once push is present, its device object and info value are also required, or
                // this throws.
                JsonObject device = push.getAsJsonObject("device");
                String deviceInfo = device.get("info").getAsString();
                request.deviceInfo = deviceInfo;
            }

            list.add(request);
        });

        return list;
    }
}
