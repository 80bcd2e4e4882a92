/*
 * Holds one process-wide JSON configuration for UI text, styles and images. The configuration is
 * built lazily from a bundled asset and then extended by merging more JSON into it. getJsonWrapper
 * creates and caches the shared wrapper on first use. addUiConfig merges a raw resource, its
 * language and language-country variants, or a literal JSON string into that same cached wrapper,
 * so every later lookup sees the merged result. getText reads strings from it and falls back to an
 * Android string resource, so added config must be merged before views or callers read it.
 */
package com.dorrotro.android.client.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

public class UiConfig {

    private static final String TAG = "UiConfig";
    /**
     * Asset base name; getJsonWrapper appends .json when opening it.
     */
    private static final String CONFIG_FILE = "nnl_ui_cfg_default";
    /**
     * Language and country are read and lower-cased once, when the class loads, so a locale change
     * while the process runs does not change which variant files addUiConfig looks for; e.g. a
     * default locale of en_US gives en and us.
     */
    @SuppressLint("ConstantLocale")
    private static final String language = Locale.getDefault().getLanguage().toLowerCase();
    @SuppressLint("ConstantLocale")
    private static final String country = Locale.getDefault().getCountry().toLowerCase();
    /**
     * Shared cache created by getJsonWrapper; every addUiConfig call merges into this one
     * instance, so merged content lasts as long as the class stays loaded.
     */
    private static JsonWrapper defaultConfig;


    /**
     * Looks up a raw resource by name and parses it as a JSON object. getIdentifier returns 0 when
     * no resource of that name exists, and openRawResource then throws
     * Resources.NotFoundException, so a missing file and malformed JSON both end in a logged
     * warning and a null return.
     */
    private static JsonObject loadRawConfig(@NonNull Context context, @NonNull String config){
        try {
            int configResId = context.getResources().getIdentifier(config, "raw", context.getPackageName());
            return (JsonObject) JsonParser.parseReader(new InputStreamReader(context.getResources().openRawResource(configResId), Charsets.utf8Charset));
        } catch (Resources.NotFoundException exception) {
            Logger.w(TAG, "ui_config configuration file not found", exception);
        } catch (JsonSyntaxException exception) {
            Logger.w(TAG, "ui_config configuration file is malformed", exception);
        }
        return null;
    }

    /**
     * The config argument is first treated as a raw resource name; only when no such resource
     * loads is it parsed as literal JSON text, e.g. {"strings":{...}}. Language variants are
     * looked up only in the resource case.
     */
    public static void addUiConfig(@NonNull Context context, @NonNull String config, boolean addLanguageConfig) {
        JsonObject configRaw = loadRawConfig(context, config);
        if (configRaw == null) {
            JsonObject configObj = null;
            try {
                // Gson returns null for empty input instead of throwing, and the null check below
                // handles that as well as a syntax error.
                configObj = new Gson().fromJson(config, JsonObject.class);
            } catch (JsonSyntaxException e) {
                Logger.w(TAG, e.getMessage());
            }
            if(configObj == null) {
                Logger.w(TAG, "config parameter " + config + " is invalid value");
                return;
            }
            getJsonWrapper(context).mergeJsonObjectsRecursively(new JsonWrapper(configObj));
        } else{
            getJsonWrapper(context).mergeJsonObjectsRecursively(new JsonWrapper(configRaw));

            // Merges run from general to specific: base file, then language file, then
            // language-country file; e.g. config theme with locale en_US tries theme_en and then
            // theme_en-us, and either may be absent.
            if (addLanguageConfig) {
                JsonObject languageConfigRaw = loadRawConfig(context, config +"_"+ language);
                if(languageConfigRaw != null)
                    getJsonWrapper(context).mergeJsonObjectsRecursively(new JsonWrapper(languageConfigRaw));
                JsonObject languageAndCountryConfigRaw = loadRawConfig(context, config +"_"+ language +"-"+ country);
                if(languageAndCountryConfigRaw != null)
                    getJsonWrapper(context).mergeJsonObjectsRecursively(new JsonWrapper(languageAndCountryConfigRaw));
            }
        }
    }

    /**
     * Finds value in the strings section along the given tag path via searchDown and returns it as
     * text; when nothing matches it returns the string resource whose id is defaultText.
     */
    public static String getText(@NonNull Context context, @NonNull List<String> tags, @NonNull String value, int defaultText) {
        JsonElement jsonElement = getJsonWrapper(context).searchDown(tags, JsonWrapper.Key.strings.name(), value);
        if (jsonElement == null) {
            return context.getResources().getString(defaultText);
        }
        return jsonElement.getAsString();
    }

    @NonNull
    public static JsonWrapper getJsonWrapper(@NonNull Context context) {
        // The asset is read only on the first call; later calls reuse the cached wrapper with
        // whatever has been merged into it.
        if(defaultConfig == null) {
            JsonObject jsonDefault = null;
            try (InputStream inputStream = context.getAssets().open(CONFIG_FILE + ".json")){
                // The whole asset is read in one call sized by available(); the JSON is parsed
                // only when read returns exactly that many bytes, otherwise jsonDefault stays
                // null.
                int streamSize = inputStream.available();
                byte[] buffer = new byte[streamSize];
                if(streamSize == inputStream.read(buffer))
                    jsonDefault = (JsonObject) JsonParser.parseString(new String(buffer));
            } catch (IOException | JsonParseException e) {
                Logger.e("UiConfig", "Missing the default UI configuration");
            }
            // A missing, short-read or unparsable asset still yields a wrapper over an empty
            // object, so callers get a wrapper and lookups find nothing.
            defaultConfig = new JsonWrapper(jsonDefault != null ? jsonDefault : new JsonObject());
        }
        return defaultConfig;
    }
}
