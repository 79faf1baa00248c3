/*
 * A user profile mapped from JSON, plus a modified flag. merge takes server values only while the
 * flag is false, so local edits that are marked with setModified(true) survive a refresh. The
 * properties and modified fields get defaults on first read.
 */
package io.dalvinia.core.model;

import com.google.gson.annotations.SerializedName;

import io.dalvinia.core.annotation.ExcludeFromJson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents the AppUser for the current given User
 */
public class AppUser implements Serializable {

    @SerializedName("givenName")
    private String givenName;

    @SerializedName("surname")
    private String surname;

    @SerializedName("email")
    private String email;

    @SerializedName("signedUpAt")
    private String signedUpAt;

    @SerializedName("properties")
    private Map<String, Object> properties;

    /**
     * Null until it is set or first read; getModified treats null as false.
     */
    @ExcludeFromJson
    @SerializedName("modified")
    private Boolean modified;

    /**
     * All or nothing: when not modified, all five fields are overwritten, including with nulls,
     * and the properties map is shared with the argument. When modified, nothing changes. The flag
     * itself is never reset here.
     */
    public void merge(AppUser appUser) {
        if(!getModified()) {
            this.givenName = appUser.givenName;
            this.surname = appUser.surname;
            this.email = appUser.email;
            this.signedUpAt = appUser.signedUpAt;
            this.properties = appUser.properties;
        }
    }

    public String getGivenName() {
        return givenName;
    }

    /**
     * The setters do not set the modified flag, so callers must call setModified(true) themselves
     * or the next merge discards the edit.
     */
    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSignedUpAt() {
        return signedUpAt;
    }

    public void setSignedUpAt(String signedUpAt) {
        this.signedUpAt = signedUpAt;
    }

    /**
     * Lazily creates an empty map and returns the live field, so puts change this user.
     */
    public Map<String, Object> getProperties() {

        if(this.properties == null) {
            this.properties = new HashMap<>();
        }

        return properties;
    }

    /**
     * Stores false in place of null, so merge can unbox the result safely.
     */
    public Boolean getModified() {

        if(this.modified == null) {
            this.modified = false;
        }

        return this.modified;
    }

    public void setModified(Boolean modified) {
        this.modified = modified;
    }
}
