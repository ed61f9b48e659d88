/*
 * Wraps each Gson adapter so a failed read gives null, or an empty instance of a plain class,
 * instead of ending the parse. Gson calls create once per type it needs, and the returned wrapper
 * forwards read and write to the adapter Gson would otherwise have used.
 */
package com.ix.r2.ruby.keyclient.cloud.converter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.io.IOException;

public class SafeTypeAdapterFactory implements TypeAdapterFactory {
    private static final String TAG = "SafeTypeAdapterFactory";


    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
        // getDelegateAdapter skips this factory, so the wrapper forwards to the next adapter in
        // line rather than to itself.
        final TypeAdapter delegate = gson.getDelegateAdapter(this, type);

        LogUtils.sd(TAG, "type_rawData:" + type.getRawType());

        return new TypeAdapter<T>() {

            @Override
            public T read(JsonReader in) throws IOException {
                try {
                    return (T) delegate.read(in);
                } catch (final IOException e) {
                    // The reader is asked to skip a value before null is returned, so the
                    // enclosing read can go on to what follows.
                    in.skipValue();
                    LogUtils.sd(TAG, "IOException");
                    return null;
                } catch (final IllegalStateException e) {
                    in.skipValue();
                    LogUtils.sd(TAG, "IllegalStateException Error!\n" + e.getMessage());
                    return null;
                } catch (final JsonSyntaxException e) {
                    in.skipValue();
                    LogUtils.sd(TAG, "JsonSyntaxException");
                    // Fall back to a default-constructed instance for plain class types
                    if (type.getType() instanceof Class<?>) {
                        // Only a Class qualifies: a malformed KeyServerPublicKey becomes an
                        // instance whose data is null, while a parameterized type such as a list
                        // of strings falls through to null.
                        try {
                            LogUtils.sd(TAG, "type.getType():" + ((Class<?>) type.getType()).newInstance());
                            return ((T) ((Class<?>) type.getType()).newInstance());
                        } catch (final Exception e1) {
                            // Reached for a class without an accessible no-argument constructor,
                            // such as the non-static inner _Data classes, whose constructor needs
                            // an enclosing instance.
                            LogUtils.sd(TAG, "e1" + e1.getMessage());
                            return null;
                        }
                    }
                    return null;
                }
            }

            @Override
            public void write(JsonWriter out, T value) throws IOException {
                try {
                    delegate.write(out, value);
                } catch (final IOException e) {
                    delegate.write(out, null);
                }
            }
        };
    }
}
