package com.dorrotro.android.client.extension;

import android.content.Context;

import com.google.gson.JsonElement;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;

/**
 * Reads the configured {@link IExtensionProcessor.ExtensionMode} of an extension from AppSDKConfig.
 * The value is either a mode name, or an object with a mode name per operation type (init, finish, protocol).
 */
class ExtensionConfigHelper {

    static IExtensionProcessor.ExtensionMode getConfigExtensionMode(Context context, String configKey, String opType) {
        JsonElement value = AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.valueOf(configKey));
        if (value != null && value.isJsonObject()) {
            value = opType == null ? null : value.getAsJsonObject().get(opType);
        }
        if (value == null || value.isJsonNull()) {
            return IExtensionProcessor.ExtensionMode.never;
        }
        try {
            return IExtensionProcessor.ExtensionMode.valueOf(value.getAsString());
        } catch (IllegalArgumentException e) {
            Logger.w("ExtensionConfigHelper", "Invalid extension mode for " + configKey + ": " + value);
            return IExtensionProcessor.ExtensionMode.never;
        }
    }
}
