package io.dalvinia.core.facade.impl;

import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.dalvinia.core.annotation.ExcludeFromJson;
import io.dalvinia.core.facade.ApiClient;

/**
 * <p>Marshalls data to a model object.</p>
 */
public class GsonJsonCodec implements ApiClient.ApiCodec {
    private final Gson gson;

    public GsonJsonCodec() {
        // The exclusion applies only to serialization, so annotated fields are still read when
        // present in incoming JSON.
        this.gson = new GsonBuilder().addSerializationExclusionStrategy(new AnnotationExclusionStrategy()).create();
    }

    /**
     * <p>Converts an object to a JSON string representation.</p>
     *
     * @param object The object to be represented.
     */
    @Override
    public String encode(Object object) {
        if (object == null) {
            // A null body is sent as an empty string, not as the JSON literal null.
            return "";
        }
        return gson.toJson(object);
    }

    /**
     * <p>Converts a JSON string to a model object.</p>
     *
     * @param json       The JSON string to be transformed.
     * @param targetType The type of the original object.
     */
    @Override
    public <T> T decode(String json, Class<T> targetType) {
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, targetType);
        } catch (Exception e) {
            Log.d("MarshallLayerGsonImpl", String.format("Unable to unmarshall data: %s", json), e);
            return null;
        }
    }

    /**
     * <p>Excludes fields annotated with {@link ExcludeFromJson} from marshalled data.</p>
     */
    private static class AnnotationExclusionStrategy implements ExclusionStrategy {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Only fields that carry the annotation at runtime are skipped; this relies on RUNTIME
            // retention.
            return f.getAnnotation(ExcludeFromJson.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }
}
