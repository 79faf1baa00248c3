/*
 * Converts objects to and from JSON for the API client through one Gson instance held per
 * marshaller. Encoding null gives an empty string, and decoding null or unparseable input gives
 * null, so callers must check for null rather than catch exceptions.
 */
package io.dalvinia.core.facade.impl;

import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.dalvinia.core.annotation.ExcludeFromJson;
import io.dalvinia.core.facade.ApiClient;

/**
 * Skips ExcludeFromJson fields only when writing JSON, since the strategy is registered for
 * serialization alone.
 */
public class ExclusionGsonMarshaller implements ApiClient.ApiCodec {
    private static class SerializationExclusion implements ExclusionStrategy {
        public boolean shouldSkipField(FieldAttributes f) {
            // Skip is decided per field by annotation presence; whole classes are never skipped.
            return f.getAnnotation(ExcludeFromJson.class) != null;
        }

        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }

    private final Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new SerializationExclusion()).create();

    @Override
    public String encode(Object obj){
        return obj == null ? "" : gson.toJson(obj);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T decode(String input, Class<T> clazz){
        if(input == null){
            return null;
        }
        // Any parse failure, such as malformed JSON or a type mismatch, is logged with the raw
        // input and turned into null.
        try{
            return gson.fromJson(input,clazz);
        }catch(Exception exc){
            Log.d("MarshallLayerGsonImpl",String.format("Unable to unmarshall data: %s",input),exc);
            return null;
        }
    }
}
