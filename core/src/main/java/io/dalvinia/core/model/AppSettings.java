/*
 * Holds app settings deserialized by Gson, exposing the settings id and GCM project number as
 * read-only values.
 */
package io.dalvinia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Model reflecting JSON result of app settings response
 */
public class AppSettings implements Serializable {

    /**
     * Filled only by deserialization, since the class has no setter.
     */
    @SerializedName("_id")
    private String id;

    @SerializedName("gcmProjectNumber")
    private String gcmProjectNumber;

    public String getGcmProjectNumber() {
        return gcmProjectNumber;
    }

    public String getId() {
        return id;
    }
}
