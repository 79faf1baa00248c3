package io.dalvinia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This model class represents an entire conversation with its messages and participants.
 */
public class Conversation implements Serializable {
    @SerializedName("_id")
    private String id;
    @SerializedName("messages")
    private List<Message> messages;
    @SerializedName("appUsers")
    private List<String> appUsers;
    @SerializedName("appMakers")
    private List<String> appMakers;

    /**
     * Copy object fields into current object
     *
     * @param conversation Conversation object
     */
    public void merge(Conversation conversation) {
        this.id = conversation.id;
        this.appUsers = conversation.appUsers;
        this.appMakers = conversation.appMakers;

        if (messages != null && !messages.isEmpty()) {
            for (Message entry : conversation.getMessages()) {
                if (!messages.contains(entry)) {
                    messages.add(entry);
                }
            }
        } else {
            this.messages = conversation.messages;
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Lazily creates and keeps an empty list so callers never get null.
     */
    public List<Message> getMessages() {
        if (messages == null) {
            messages = new ArrayList<>();
        }
        return messages;
    }
}
