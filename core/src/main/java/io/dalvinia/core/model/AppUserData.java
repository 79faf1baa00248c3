package io.dalvinia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Represents the state of the conversation on the server
 */
public class AppUserData implements Serializable {

    /**
     * A missing JSON field leaves this false.
     */
    @SerializedName("conversationStarted")
    private boolean conversationStarted;

    /**
     * Returns if the conversation has started
     *
     * @return true if the conversation has started
     */
    public boolean needsConversation() {
        // Returns conversationStarted unchanged; the service fetches conversations when this is
        // true and it holds none.
        return conversationStarted;
    }
}
