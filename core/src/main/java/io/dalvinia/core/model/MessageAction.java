package io.dalvinia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An action attached to a message, made of a text and a URI.
 */
public class MessageAction implements Serializable {
    /**
     * Both fields are read-only after JSON decoding.
     */
    @SerializedName("text")
    private String text;
    @SerializedName("uri")
    private String uri;

    public String getText() {
        return text;
    }

    public String getUri() {
        return uri;
    }
}
