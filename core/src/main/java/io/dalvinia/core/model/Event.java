/*
 * Gson fills error from the skterror field, and it stays 0 when that field is absent; hasError
 * tests for non-zero, and each other predicate compares it with one fixed code (1, 2 or 7).
 */
package io.dalvinia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Represents an error in the API call
 */
public class Event implements Serializable {

    @SerializedName("skterror")
    private Integer error = 0;

    public Integer getErrorCode() {
        return error;
    }

    public boolean hasError() {
        return error != 0;
    }

    public boolean isRejected(){
        return error == 1;
    }

    public boolean isLimitReached(){
        return error == 2;
    }

    public boolean isConditionUnmet(){
        return error == 7;
    }
}
