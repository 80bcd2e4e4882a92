/*
 * Keeps a per-user "never ask" flag in the app's private SharedPreferences file, which is named
 * after the package. It also forces a platform-only registration policy into the request extras
 * for FIDO2. Each key is the active user's id followed by "NeverAsk", so each user has a separate
 * flag.
 */
package com.dorrotro.android.client.appsdk.adaptive.suggest;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;

import java.util.HashMap;

public class SuggestPlatformAuthenticator {
    private final SharedPreferences prefs;

    public SuggestPlatformAuthenticator(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public void addPlatformOnlyIntoExtrasIfFido2(ProtocolType proto, HashMap<String, String> extras) {
        if(!ProtocolType.FIDO2.equals(proto)) {
            return;
        }
        JsonObject options;
        // Existing options are merged, so only policyType changes. For example, {"timeout":5}
        // becomes {"timeout":5,"policyType":"reg_platform_only"}. A value that is not a JSON
        // object makes getAsJsonObject throw.
        if(extras.containsKey("options")) {
            options = JsonParser.parseString(extras.get("options")).getAsJsonObject();
        } else {
            options = new JsonObject();
        }
        options.add("policyType", new JsonPrimitive("reg_platform_only"));
        extras.put("options", options.toString());
    }

    public boolean isNeverAskChosen() {
        // Returns false while no value has been stored for the active user.
        return prefs.getBoolean(String.format("%sNeverAsk", AppSDKPlus.getActiveUser()), false);
    }

    public void resetSettings() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(String.format("%sNeverAsk", AppSDKPlus.getActiveUser()));
        editor.apply();
    }

    public void setNeverAskAgain() {
        prefs.edit().putBoolean(String.format("%sNeverAsk", AppSDKPlus.getActiveUser()), true).apply();
    }

    /**
     * Writes the value explicitly, while the no-argument overload removes the key. After either
     * call with false, isNeverAskChosen returns false.
     */
    public void resetSettings(boolean isNeverAsk) {
        prefs.edit().putBoolean(String.format("%sNeverAsk", AppSDKPlus.getActiveUser()), isNeverAsk).apply();
    }
}
