/*
 * Holds one conversation message as Gson reads and writes it, plus a local status that merge
 * leaves alone. merge folds a server copy into a local one. equals decides duplicates by id when
 * both sides have one, otherwise by text, author and received time, and on a match it copies a
 * known id across.
 */
package io.dalvinia.core.model;

import com.google.gson.annotations.SerializedName;

import io.dalvinia.core.annotation.ExcludeFromJson;
import io.dalvinia.core.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/***
 *
 * This value object represents a single message in the conversation.
 */
public class Message implements Serializable {
    @SerializedName("_id")
    private String id;
    @SerializedName("actions")
    private List<MessageAction> actions;
    @SerializedName("authorId")
    private String authorId;
    @SerializedName("avatarUrl")
    private String avatarUrl;
    @SerializedName("name")
    private String name;
    @SerializedName("text")
    private String text;
    @SerializedName("received")
    private Double received;
    @SerializedName("ruleId")
    private String ruleId;
    /**
     * Local delivery and read state; merge never copies it, so a status set on a queued message
     * survives merging the server's reply.
     */
    @SerializedName("status")
    @ExcludeFromJson
    private MessageStatus status;

    /**
     * Copy object fields into current object
     *
     * @param message Message object
     */
    public void merge(Message message) {
        this.id = message.id;
        // The list reference is shared with the source message, not copied.
        this.actions = message.actions;
        this.authorId = message.authorId;
        this.avatarUrl = message.avatarUrl;
        this.name = message.name;
        this.text = message.text;
        this.received = message.received;
        this.ruleId = message.ruleId;
    }

    public String getId() {
        return id;
    }

    public List<MessageAction> getActions() {
        // Created lazily so callers always get a list; a message deserialized without actions gets
        // an empty one on first access.
        if (actions == null) {
            actions = new ArrayList<>();
        }
        return actions;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Double getReceived() {
        return received;
    }

    public void setReceived(Double received) {
        this.received = received;
    }

    public String getRuleId() {
        return ruleId;
    }

    public MessageStatus getStatus() {
        // A missing status reads as StatusUnread and is stored, so later calls return the same
        // value.
        if (status == null) {
            status = MessageStatus.StatusUnread;
        }
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Message message = (Message) o;

        // When both ids are known they alone decide, even if text or time differ.
        if (id != null && message.id != null) {
            return id.equals(message.id);
        }

        if (!StringUtils.areEqual(this.text, message.text)) {
            return false;
        }

        if (!StringUtils.areEqual(this.authorId, message.authorId)) {
            return false;
        }

        // Both received times must be present and equal. On a match the id is copied to whichever
        // side lacks it, so equals can modify either object: a local message with no id, text hi,
        // author a and received 1.5, compared with a server copy that has id m1 and the same
        // values, returns true and takes id m1.
        if (this.received != null && message.received != null && this.received.equals(message.received)) {
            if (this.id == null && message.id != null) {
                this.id = message.id;
            } else if (this.id != null && message.id == null) {
                message.id = this.id;
            }
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Messages without an id all hash to 0.
        return id != null ? id.hashCode() : 0;
    }

    /***
     * Possible states of a message. These apply to outbound and incoming messages
     */
    public enum MessageStatus {
        /**
         * Not sent yet
         */
        Unsent,
        /**
         * Sending the message failed
         */
        SendingFailed,
        /**
         * For sent messages
         */
        Sent,
        /**
         * For unread messages
         */
        StatusUnread,
        /**
         * A notification was shown for the message
         */
        StatusNotificationShown,
        /**
         * For read messages
         */
        StatusRead,
    }

}
