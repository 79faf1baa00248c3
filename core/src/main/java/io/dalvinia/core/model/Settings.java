/*
 * Holds the "gcmProjectNumber" value from the config's settings JSON and exposes it read-only
 * through a getter.
 */
package io.dalvinia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Represents the Settings in the AppConfig
 */
public class Settings implements Serializable {

    @SerializedName("gcmProjectNumber")
    private String gcmProjectNumber;

    public String getGcmProjectNumber() {
        return gcmProjectNumber;
    }
}
