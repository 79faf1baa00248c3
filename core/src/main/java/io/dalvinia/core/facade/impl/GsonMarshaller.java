package io.dalvinia.core.facade.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.dalvinia.core.facade.Facade;

/**
 *
 * Performs object marshalling using JSON.
 * This is a private implementation class used by the DalviNia SDK.
 *
 */
public class GsonMarshaller implements Facade.Serializer {

    /**
     * Default Gson with no exclusions, so every field is persisted, including ExcludeFromJson
     * ones.
     */
    private final Gson gson = new GsonBuilder().create();

    @Override
    public String serialize(Object obj) {
        return obj == null ? "" : gson.toJson(obj);
    }

    @Override
    public <T> T deserialize(String input, Class<T> clazz) {
        // Unlike the API marshaller, malformed input is not caught here and Gson's exception
        // reaches the caller.
        return input == null ? null : gson.fromJson(input,clazz);
    }
}
