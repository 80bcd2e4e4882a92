package com.dorrotro.android.client.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.EnumMap;

/**
 * SDK configuration: each {@link Key} has a default value that the application can override
 * in the "mfac_config.json" asset (a JSON object with the key names as fields) or with {@link #set(Key, JsonElement)}.
 */
public class AppSDKConfig {

    private static final String TAG = "AppSDKConfig";
    private static final String CONFIG_FILE = "mfac_config.json";

    /**
     * Configuration keys with their default values (JSON text; null when there is no default).
     */
    public enum Key {
        /** Inactivity timeout of the SDK screens, in milliseconds */
        inactivityTimeout("60000"),
        /** Connect and read timeout of HTTP requests, in milliseconds */
        requestTimeout("30000"),
        /** Maximum duration of an adaptive operation, in seconds */
        adaptiveTimeout("300"),
        /** Package name of the FIDO client to use instead of looking one up by MIME type */
        customClient(null),
        /** Use only FIDO clients and ASMs preinstalled on the system image */
        usePreloadedOnly("false"),
        /** Look for FIDO clients that offer the AIDL service */
        useAidlService("true"),
        /** Use ASMs of other applications */
        useRemoteASM("false"),
        /** Order of the ASM communication clients */
        clientOrder("[\"LOCAL\"]"),
        /** Use the UAF versions announced by the server, else UAF 1.0 only */
        multiProtocolSupport("true"),
        /** Reject the UAF 1.0 "deregister all" request */
        strictUpv10("false"),
        /** Per-AAID ASM workarounds, e.g. {"AAID": {"noExtensions": true}} */
        asmFixes("{}"),
        /** Public suffix list (one suffix a line) used for validating facet IDs */
        publicSuffixList("\"\""),
        /** Facet IDs of browsers allowed to call the FIDO client */
        allowedBrowsers("[]"),
        /** SSL protocols allowed when fetching trusted facets */
        allowedSslProtocols(null),
        /** Start the OOB screen directly on a push notification (below Android 10) */
        startOnNotification("true"),
        /** Extensions added to each FIDO request */
        defaultExtensions("[]"),
        /** Class names of additional extension processors */
        customExtensions(null),
        /** OTP anti-hammering settings (maxFalseAttempts, probationPeriod, ...) */
        otpConfig(null),
        /** Metrics collection settings */
        metricConfig(null),
        /** Fingerprint UI settings, see FingerprintUIConfig */
        fingerprintUI("{}"),
        /** Google API key for SafetyNet attestation */
        googleApiKey("null"),
        /** Log conformance test messages */
        conformanceTestEnabled("false"),
        /** Extension modes (never, requested, silently, always; or one per operation type) */
        sendKSAttestation("\"requested\""),
        sendLocation(null),
        sendWifiSSID(null),
        sendSafetyNet(null),
        sendPlayIntegrity(null),
        sendJailBreakRiskSignal(null),
        sendMetrics(null);

        private final String defaultValue;

        Key(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        JsonElement getDefault() {
            if (defaultValue == null)
                return null;
            return JsonParser.parseString(defaultValue);
        }
    }

    private static AppSDKConfig instance;

    private final EnumMap<Key, JsonElement> values = new EnumMap<>(Key.class);

    private AppSDKConfig(@NonNull Context context) {
        for (Key key : Key.values()) {
            JsonElement value = key.getDefault();
            if (value != null)
                values.put(key, value);
        }

        JsonObject custom = loadConfig(context);
        if (custom != null) {
            for (Key key : Key.values()) {
                if (custom.has(key.name()))
                    values.put(key, custom.get(key.name()));
            }
        }
    }

    private static JsonObject loadConfig(Context context) {
        try (InputStream inputStream = context.getAssets().open(CONFIG_FILE)) {
            JsonElement element = JsonParser.parseReader(new InputStreamReader(inputStream, Charsets.utf8Charset));
            if (element.isJsonObject())
                return element.getAsJsonObject();
            Logger.w(TAG, CONFIG_FILE + " is not a JSON object");
        } catch (IOException e) {
            Logger.d(TAG, CONFIG_FILE + " not found, using the default configuration");
        } catch (JsonParseException e) {
            Logger.w(TAG, CONFIG_FILE + " is malformed", e);
        }
        return null;
    }

    public static synchronized AppSDKConfig getInstance(@NonNull Context context) {
        if (instance == null)
            instance = new AppSDKConfig(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return instance;
    }

    /**
     * Returns the value of a key.
     * @param key configuration key
     * @return the configured or default value, null when neither is set
     */
    public synchronized JsonElement get(@NonNull Key key) {
        JsonElement value = values.get(key);
        return value == null ? null : value.deepCopy();
    }

    /**
     * Overrides the value of a key for the running application.
     * @param key configuration key
     * @param value new value, null restores the missing state
     */
    public synchronized void set(@NonNull Key key, JsonElement value) {
        if (value == null)
            values.remove(key);
        else
            values.put(key, value);
    }
}
