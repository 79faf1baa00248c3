/*
 * Converts objects to and from JSON for Persistence with a plain Gson instance that has no
 * exclusion strategy, so fields marked ExcludeFromJson are still stored.
 */
package io.dalvinia.core.facade.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.dalvinia.core.facade.Persistence;

public class DefaultGsonMarshaller implements Persistence.Marshaller {
    private final Gson gson;

    public DefaultGsonMarshaller() {
        gson = new GsonBuilder().create();
    }

    @Override
    public String serialize(Object object) {
        if (object == null) {
            // Null is stored as an empty string, not as Gson's "null" text.
            return "";
        }
        return gson.toJson(object);
    }

    @Override
    public <T> T deserialize(String json, Class<T> targetType) {
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, targetType);
    }
}
