/*
 * Builds Gson configurations that reject a JSON value whose kind differs from the declared Java
 * type instead of coercing it, so a quoted "5" for an int field or a number for a String field
 * fails. typeSafeGsonBuilder registers one strict deserializer per supported type, and GsonBuilder
 * adds NullCheckCollectionAdapterFactory on top. Each deserializer inspects the JsonElement and
 * throws JsonParseException on a mismatch, which Gson passes out of fromJson to the caller.
 */
package com.dorrotro.android.client.utils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Handles strict type conversion logic by checking if value provided has the exact same type as declared by the model.
 */

public class StrictTypeAdapter {

    /**
     * Starts from the strict primitive registrations and adds the collection factory, so callers
     * get both in one builder and can still chain further registrations before create().
     */
    public static GsonBuilder GsonBuilder() {
        return typeSafeGsonBuilder()
                .registerTypeAdapterFactory(new NullCheckCollectionAdapterFactory());
    }

    /**
     * Create a Gson.Builder with type-safe handling for the primitive Json types.
     *
     * @return Gson.Builder instance
     */
    protected static GsonBuilder typeSafeGsonBuilder() {
        GsonBuilder builder = new GsonBuilder();
        // Both the primitive and boxed classes are registered because Gson matches adapters by
        // exact type, so boolean and Boolean fields are looked up separately.
        builder.registerTypeAdapter(boolean.class, new JsonBooleanDeserializer());
        builder.registerTypeAdapter(Boolean.class, new JsonBooleanDeserializer());

        builder.registerTypeAdapter(int.class, new JsonIntegerDeserializer());
        builder.registerTypeAdapter(Integer.class, new JsonIntegerDeserializer());

        builder.registerTypeAdapter(short.class, new JsonShortDeserializer());
        builder.registerTypeAdapter(Short.class, new JsonShortDeserializer());

        builder.registerTypeAdapter(long.class, new JsonLongDeserializer());
        builder.registerTypeAdapter(Long.class, new JsonLongDeserializer());

        // String has no primitive counterpart, so a single registration covers it.
        builder.registerTypeAdapter(String.class, new JsonStringDeserializer());

        // Add as well support of JsonArray types
        builder.registerTypeAdapter(JsonArray.class, new JsonArrayDeserializer());
        return builder;
    }


    private static class JsonStringTypeAdapter extends TypeAdapter<String> {

        @Override
        public String read(JsonReader reader) throws IOException {
            // Peeking first makes a number, boolean or null token fail, whereas nextString on its
            // own would also return a number token as text.
            if (reader.peek() != JsonToken.STRING)
                throw new JsonParseException("Invalid type or null provided for String value");

            return reader.nextString();
        }

        @Override
        public void write(JsonWriter writer, String value) throws IOException {
            writer.value(value);
        }
    }

    private static class JsonStringDeserializer implements JsonDeserializer<String> {
        public String deserialize(JsonElement json, Type typeOfT,
                                  JsonDeserializationContext context)
                throws JsonParseException {
            // getAsJsonPrimitive throws IllegalStateException for an object or array, so only
            // primitives reach the isString test.
            if (!json.getAsJsonPrimitive().isString()) {
                throw new JsonParseException(json + " is not String value");
            }
            return json.getAsJsonPrimitive().getAsString();
        }
    }

    private static class JsonShortDeserializer implements JsonDeserializer<Short> {
        public Short deserialize(JsonElement json, Type typeOfT,
                                 JsonDeserializationContext context)
                throws JsonParseException {
            JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
            // The range is tested on the long value because getAsShort alone would narrow
            // silently; for example 40000 is above 32767 and is rejected rather than wrapping to a
            // negative short.
            if (!jsonPrimitive.isNumber() || jsonPrimitive.getAsLong() > Short.MAX_VALUE || jsonPrimitive.getAsLong() < Short.MIN_VALUE) {
                throw new JsonParseException(json + " is not valid short value");
            }

            return jsonPrimitive.getAsShort();

        }
    }

    private static class JsonLongDeserializer implements JsonDeserializer<Long> {
        public Long deserialize(JsonElement json, Type typeOfT,
                                JsonDeserializationContext context)
                throws JsonParseException {
            // Only the JSON kind is checked here, so a quoted "7" is rejected while any numeric
            // token is converted by getAsLong.
            if (!json.getAsJsonPrimitive().isNumber()) {
                throw new JsonParseException(json + " is not valid long value");
            }
            return json.getAsJsonPrimitive().getAsLong();
        }
    }

    private static class JsonIntegerDeserializer implements JsonDeserializer<Integer> {
        public Integer deserialize(JsonElement json, Type typeOfT,
                                   JsonDeserializationContext context)
                throws JsonParseException {
            JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();

            // For example 3000000000 is above 2147483647, so it fails here instead of wrapping
            // when narrowed to an int.
            if (!jsonPrimitive.isNumber() || jsonPrimitive.getAsLong() > Integer.MAX_VALUE || jsonPrimitive.getAsLong() < Integer.MIN_VALUE) {
                throw new JsonParseException(json + " is not valid int value");
            }
            return jsonPrimitive.getAsInt();

        }
    }

    private static class JsonBooleanDeserializer implements JsonDeserializer<Boolean> {
        public Boolean deserialize(JsonElement json, Type typeOfT,
                                   JsonDeserializationContext context)
                throws JsonParseException {

            // Only the literals true and false pass; the string "true" or the number 1 is
            // rejected.
            if (!json.getAsJsonPrimitive().isBoolean()) {
                throw new JsonParseException(json + " is not boolean value");
            }

            return json.getAsJsonPrimitive().getAsBoolean();
        }
    }

    private static class JsonArrayDeserializer implements JsonDeserializer<JsonArray> {
        public JsonArray deserialize(JsonElement json, Type typeOfT,
                                     JsonDeserializationContext context)
                throws JsonParseException {

            // Any array is accepted as it is; its elements are not checked against a type.
            if (!json.isJsonArray()) {
                throw new JsonParseException(json + " is not valid JsonArray");
            }

            return json.getAsJsonArray();
        }
    }
}
