package io.dalvinia.core.model;

import com.google.gson.annotations.SerializedName;

import io.dalvinia.core.annotation.ExcludeFromJson;
import io.dalvinia.core.utils.StringUtils;

import java.io.Serializable;

/**
 * Represents a message in a Conversation
 */
public class Message implements Serializable {

    @SerializedName("_id")
    private String id;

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

    @ExcludeFromJson
    @SerializedName("status")
    private MessageStatus status;

    /**
     * Copies every server field but not status, so the local delivery state survives a merge.
     */
    public void merge(Message message) {
        this.id = message.id;
        this.authorId = message.authorId;
        this.avatarUrl = message.avatarUrl;
        this.name = message.name;
        this.text = message.text;
        this.received = message.received;
        this.ruleId = message.ruleId;
    }

    public String getId(){
        return id;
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

    /**
     * A missing status reads as StatusUnread and is stored.
     */
    public MessageStatus getStatus() {

        if(this.status == null) {
            this.status = MessageStatus.StatusUnread;
        }

        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Message message = (Message) o;

        // When both ids are known they alone decide equality.
        if (id != null && message.id != null) {
            return id.equals(message.id);
        }

        // Without both ids, text, author and received time must all match; a null received time
        // never matches.
        if (!StringUtils.areEqual(text, message.text)) return false;
        if (!StringUtils.areEqual(authorId, message.authorId)) return false;
        //noinspection SimplifiableIfStatement
        if (received == null || message.received == null ||
                !received.equals(message.received)) return false;

        // Equal messages share the id known to either of them
        if(id == null && message.id != null) {
            // equals mutates: a match copies the known id onto the other message.
            id = message.id;
        } else if(id != null && message.id == null) {
            message.id = id;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Messages without an id all hash to 0; equal messages can hash differently until equals
        // has shared the id.
        return id != null ? id.hashCode() : 0;
    }

    public enum MessageStatus {
        Unsent,
        SendingFailed,
        Sent,
        StatusUnread,
        StatusNotificationShown,
        StatusRead;
    }
}
