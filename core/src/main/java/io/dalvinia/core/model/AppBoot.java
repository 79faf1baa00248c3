/*
 * Holds a boot response deserialized by Gson from JSON through the SerializedName keys. merge
 * folds a newer response into this one. The collection getters create and store an empty
 * collection when the field is null, so they never return null and callers' additions persist.
 */
package io.dalvinia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Model reflecting JSON result of app boot response
 *
 */
public class AppBoot implements Serializable {
    @SerializedName("appUserId")
    private String appUserId;
    @SerializedName("events")
    private Set<String> events;
    @SerializedName("appUser")
    private AppUser appUser;
    @SerializedName("hasIcon")
    private Boolean hasIcon;
    @SerializedName("rules")
    private List<AppRule> rules;
    @SerializedName("settings")
    private AppSettings settings;

    /**
     * Copy object fields into current object
     *
     * @param boot app boot object
     */
    public void merge(AppBoot boot) {
        // Each of these fields is replaced outright, so a null in the incoming object clears the
        // current value.
        this.settings = boot.settings;
        this.appUserId = boot.appUserId;
        this.rules = boot.rules;
        this.hasIcon = boot.hasIcon;
        this.events = boot.events;

        // The user is merged field by field when both exist, and a null incoming user keeps the
        // current one.
        if (appUser == null) {
            this.appUser = boot.appUser;
        } else if (boot.appUser != null) {
            appUser.merge(boot.appUser);
        }
    }

    public AppSettings getSettings() {
        return settings;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public AppUser getAppUser() {
        return appUser;
    }

    public List<AppRule> getRules() {
        if (rules == null) {
            rules = new ArrayList<>();
        }
        return rules;
    }

    public Set<String> getEvents() {
        if (events == null) {
            events = new HashSet<>();
        }
        return events;
    }
}
