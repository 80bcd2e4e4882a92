/*
 * Builds a Gson builder that passes JsonObject values through unchanged in both directions, leaves
 * HTML characters unescaped, and skips every field not marked @Expose.
 */
package com.dorrotro.android.client.utils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;

public class JsonObjectAdapter {
    public static GsonBuilder GsonBuilder() {
        GsonBuilder retVal = new GsonBuilder();
        retVal.registerTypeAdapter(JsonObject.class, (JsonDeserializer<JsonObject>) (json, typeOfT, context) -> (JsonObject) json);
        retVal.registerTypeAdapter(JsonObject.class, (JsonSerializer<JsonObject>) (src, typeOfSrc, context) -> src);
        retVal.disableHtmlEscaping();
        retVal.excludeFieldsWithoutExposeAnnotation();
        return retVal;
    }
}
