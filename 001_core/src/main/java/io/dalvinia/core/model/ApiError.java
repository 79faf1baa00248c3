package io.dalvinia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Represents an error in the API call
 */
public class ApiError implements Serializable {

    /**
     * Defaults to 0, meaning no error, when the body has no skterror field.
     */
    @SerializedName("skterror")
    private Integer error = 0;

    public Integer getError() {
        return error;
    }

    /**
     * Comparisons unbox error, so a JSON null here throws NullPointerException.
     */
    public boolean hasError() {
        return error != 0;
    }

    public boolean isErrorType1(){
        return error == 1;
    }

    public boolean isErrorType2(){
        return error == 2;
    }

    public boolean isErrorType7(){
        return error == 7;
    }
}
