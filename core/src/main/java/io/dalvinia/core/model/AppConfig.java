/*
 * Holds app configuration mapped from JSON keys through Gson's SerializedName. merge copies a
 * newer config over this one: most fields are replaced outright, but an existing app user is
 * merged in place. The rules and events getters create empty collections on first access, so
 * callers never receive null from them.
 */
package io.dalvinia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents the AppConfig
 */
public class AppConfig implements Serializable {

    @SerializedName("settings")
    private Settings settings;

    @SerializedName("appUserId")
    private String appUserId;

    @SerializedName("appUser")
    private AppUser appUser;

    @SerializedName("rules")
    private List<Rule> rules;

    @SerializedName("hasIcon")
    private Boolean hasIcon;

    @SerializedName("events")
    private Set<String> events;

    /**
     * The argument must be non-null. Settings, appUserId, rules, hasIcon and events are taken as
     * they are, so a null in the incoming config clears the local value.
     */
    public void merge(AppConfig appConfig) {
        this.settings = appConfig.settings;
        this.appUserId = appConfig.appUserId;
        this.rules = appConfig.rules;
        this.hasIcon = appConfig.hasIcon;
        this.events = appConfig.events;

        // With no local user, the incoming object itself is adopted, not copied. A null incoming
        // user leaves the local one untouched.
        if(this.appUser == null) {
            this.appUser = appConfig.appUser;
        } else if (appConfig.appUser != null) {
            this.appUser.merge(appConfig.appUser);
        }
    }

    public Settings getSettings() {
        return settings;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public AppUser getAppUser() {
        return appUser;
    }

    /**
     * Returns the live field, so additions change this config.
     */
    public List<Rule> getRules() {

        if(this.rules == null) {
            this.rules = new ArrayList<>();
        }

        return this.rules;
    }

    public Set<String> getEvents() {

        if(this.events == null) {
            this.events = new HashSet<>();
        }

        return events;
    }
}
