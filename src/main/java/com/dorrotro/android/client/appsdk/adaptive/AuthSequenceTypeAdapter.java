/*
 * A Gson type adapter that reads the auth sequences object into a LinkedHashMap from sequence name
 * to AuthMethods, keeping the order of the keys in the JSON. AdaptiveResponse attaches it to its
 * authSequences field.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;

public class AuthSequenceTypeAdapter extends TypeAdapter<LinkedHashMap<String, AdaptiveResponse.AuthMethods>> {
    @Override
    public LinkedHashMap<String, AdaptiveResponse.AuthMethods> read(JsonReader in) throws IOException {
        // A plain Gson is used here, so the nested AuthMethods and AdaptiveMethod values are read
        // with Gson's default rules. The builder set up in AdaptiveResponse.fromJson does not
        // apply.
        Gson gson = new Gson();

        // The anonymous TypeToken keeps the generic type, so each map value becomes an AuthMethods
        // object rather than a raw map.
        LinkedHashMap<String, AdaptiveResponse.AuthMethods> authSequences =
                gson.fromJson(in, new TypeToken<LinkedHashMap<String, AdaptiveResponse.AuthMethods>>() {
                }.getType());

        return authSequences;
    }

    @Override
    public void write(JsonWriter out, LinkedHashMap<String, AdaptiveResponse.AuthMethods> value) throws IOException {

    }
}
