/*
 * A conversation with its id, messages and participant id lists. merge takes the id and
 * participant lists from the incoming conversation. Messages are either adopted whole or extended
 * with the incoming messages that are not already present, keeping the local order.
 */
package io.dalvinia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Conversation in the Support Kit Server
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

    public void merge(Conversation conversation) {

        this.id = conversation.id;
        this.appUsers = conversation.appUsers;
        this.appMakers = conversation.appMakers;

        // Adopts the incoming list reference, which may be null; getMessages later replaces null
        // with an empty list.
        if(this.messages == null || this.messages.isEmpty()) {
            this.messages = conversation.messages;
        } else {
            // Calling getMessages also turns a null list on the argument into an empty one.
            final List<Message> remoteMessages = conversation.getMessages();
            for(Message message : remoteMessages) {
                // Uses Message equality. Example: local [a, b] and remote [b, c] give [a, b, c].
                if(!this.messages.contains(message)) {
                    this.messages.add(message);
                }
            }
        }
    }

    public String getId() {
        return id;
    }

    public List<Message> getMessages() {

        if(messages == null) {
            messages = new ArrayList<>();
        }

        return messages;
    }
}
