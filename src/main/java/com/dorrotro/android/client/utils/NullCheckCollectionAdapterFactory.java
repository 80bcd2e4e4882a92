/*
 * Makes Gson reject a JSON null wherever any Collection type is expected, throwing
 * JsonParseException. Reading of present values and all writing are left to a delegate adapter.
 */
package com.dorrotro.android.client.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collection;

/**
 * A TypeAdapterFactory that performs null checks for collections.
 */
public final class NullCheckCollectionAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (Collection.class.isAssignableFrom(type.getRawType())) {
            // The delegate comes from a new Gson built by StrictTypeAdapter.typeSafeGsonBuilder()
            // on each call, not from the gson passed in, so adapters registered only there do not
            // apply.
            TypeAdapter delegateAdapter = StrictTypeAdapter.typeSafeGsonBuilder().create().getAdapter(type);
            return (TypeAdapter<T>) new Adapter<>(delegateAdapter);
        }
        // Returning null tells Gson this factory does not handle the type, so Gson moves on to
        // other factories.
        return null;
    }

    private static final class Adapter<E> extends TypeAdapter<Collection<E>> {
        private final TypeAdapter<Collection<E>> delegate;

        Adapter(TypeAdapter<Collection<E>> delegate) {
            this.delegate = delegate;
        }

        @Override
        public void write(JsonWriter out, Collection<E> value) throws IOException {
            // Forward serializing to the delegate adapter
            delegate.write(out, value);
        }

        @Override
        public Collection<E> read(JsonReader in) throws IOException {
            // Domain required null check must RAISE exception!
            if (in.peek() == JsonToken.NULL) {
                // Only the token where the collection itself starts is checked; null elements
                // inside an array are left to the delegate.
                throw new JsonParseException("null is not accepted for json collections");
            }
            return delegate.read(in);
        }
    }
}
