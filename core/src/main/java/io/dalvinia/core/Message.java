package io.dalvinia.core;

import io.dalvinia.core.model.Message.MessageStatus;

import java.io.Serializable;

/**
 * A message of the {@link Conversation}, as the app sees it.
 * <p>
 * To send one, create it with {@link Message#Message(String)} and pass it to {@link Conversation#sendMessage(Message)}.
 */
public class Message implements Serializable {
    private final io.dalvinia.core.model.Message record;

    /**
     * A new message, written by the current user and not sent yet.
     *
     * @param text The text of the message.
     */
    public Message(String text) {
        SessionController controller = DalviNia.getController();

        this.record = new io.dalvinia.core.model.Message();
        this.record.setText(text);
        this.record.setAuthorId(controller != null ? controller.getAppUserId() : null);
        this.record.setStatus(MessageStatus.Unsent);
        this.record.setReceived(System.currentTimeMillis() / 1000.0);
    }

    Message(io.dalvinia.core.model.Message record) {
        this.record = record;
    }

    io.dalvinia.core.model.Message getRecord() {
        return this.record;
    }

    public String getText() {
        return this.record.getText();
    }

    /**
     * @return Whether the message no longer counts as unread.
     */
    public boolean isRead() {
        MessageStatus status = this.record.getStatus();
        return status != MessageStatus.StatusUnread && status != MessageStatus.StatusNotificationShown;
    }

    public MessageUploadStatus getUploadStatus() {
        switch (this.record.getStatus()) {
            case Unsent:
                return MessageUploadStatus.Unsent;
            case SendingFailed:
                return MessageUploadStatus.Failed;
            case Sent:
                return MessageUploadStatus.Sent;
            default:
                return MessageUploadStatus.NotUserMessage;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Message && this.record.equals(((Message) o).record);
    }

    @Override
    public int hashCode() {
        return this.record.hashCode();
    }
}
