/*
 * Holds the event names from a rule's "events" JSON key. getEvents returns a live set, created
 * empty when none was given.
 */
package io.dalvinia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a Rule in the AppConfig
 */
public class Rule implements Serializable {

    @SerializedName("events")
    private Set<String> events;

    public Set<String> getEvents() {

        if(this.events == null) {
            this.events = new HashSet<>();
        }

        return events;
    }
}
