package io.dalvinia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Model reflecting JSON app rule object with its events
 */
public class AppRule implements Serializable {

    /**
     * Events that belong to this rule; an absent list is decoded as null.
     */
    @SerializedName("events")
    private Set<String> events;

    public Set<String> getEvents() {
        if (events == null) {
            events = new HashSet<>();
        }
        return events;
    }
}
