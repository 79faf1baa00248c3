package io.dalvinia.core;

import android.util.Log;

import io.dalvinia.core.model.Message.MessageStatus;
import io.dalvinia.core.service.ServiceListener;
import io.dalvinia.core.utils.StringUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Provides access to the list of messages contained in a {@link io.dalvinia.core.model.Conversation}.
 * <p>
 * To add a new {@link Message}, use the {@link Conversation#sendMessage(Message)} method.
 */
public class Conversation {
    /**
     * Handed to the service by SessionController so it can report updates back into this
     * conversation.
     */
    private final ServiceListener listener;
    /**
     * SDK wrappers kept in the same order as the record's message list; loadNewMessages relies on
     * that ordering.
     */
    private final List<Message> messages;
    /**
     * Set while loadNewMessages dispatches, so markAsRead calls made from onMessagesReceived do
     * not fire extra unread-count callbacks.
     */
    private boolean suppressUnreadCallbacks;
    private io.dalvinia.core.model.Conversation conversation;
    private Conversation.Delegate delegate;

    Conversation(io.dalvinia.core.model.Conversation record) {
        this.listener = new ServiceListener() {
            @Override
            public void onConversationIdChanged(String conversationId) {
                // Updates for other conversations, or before this record has an id, are ignored.
                if (Conversation.this.conversation.getId() != null && Conversation.this.conversation.getId().equals(conversationId)) {
                    Conversation.this.loadNewMessages();
                }
            }

            @Override
            public void onMessageReceived(io.dalvinia.core.model.Message record) {
                Message message = null;
                if (record != null) {
                    // Matches by reference, so only wrappers built around the same record object
                    // are found.
                    for (Message m : Conversation.this.messages) {
                        if (m.getRecord() == record) {
                            message = m;
                            break;
                        }
                    }
                }

                if (message != null) {
                    Conversation.this.notifyMessageSent(message);
                }
            }

            @Override
            public void onInitializationStatusChanged(InitializationStatus status) {
                Conversation.this.notifyInitializationStatusChanged(status);
            }
        };

        this.messages = new LinkedList<>();
        this.suppressUnreadCallbacks = false;
        assert record != null;
        assert record.getMessages() != null;
        this.conversation = record;
        for (io.dalvinia.core.model.Message message : record.getMessages()) {
            this.messages.add(new Message(message));
        }
    }

    /**
     * Set the {@link io.dalvinia.core.Conversation.Delegate} object to receive {@link Conversation}-related events.
     *
     * @param delegate The {@link io.dalvinia.core.Conversation.Delegate} object to receive {@link Conversation}-related events.
     */
    public void setDelegate(Conversation.Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Get the ordered list of {@link Message} objects.
     *
     * @return The ordered list of {@link Message} objects.
     */
    public List<Message> getMessages() {
        return Collections.unmodifiableList(this.messages);
    }

    /**
     * Returns the number of messages that have not been read.
     *
     * @return The number of messages that have not been read.
     */
    public int getUnreadCount() {
        int count = 0;

        // Counts over the records rather than the wrappers, so records added without a wrapper
        // still count.
        for (io.dalvinia.core.model.Message record : this.conversation.getMessages()) {
            MessageStatus status = record.getStatus();

            // A shown notification does not mean the message was read, so it still counts as
            // unread.
            if (status == MessageStatus.StatusUnread || status == MessageStatus.StatusNotificationShown) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Marks all messages in a {@link io.dalvinia.core.model.Conversation} as read.
     */
    public void markAllAsRead() {
        SessionController controller = DalviNia.getController();
        Conversation.Delegate d = getDelegate();

        for (io.dalvinia.core.model.Message record : this.conversation.getMessages()) {
            MessageStatus status = record.getStatus();

            if (status == MessageStatus.StatusUnread || status == MessageStatus.StatusNotificationShown) {
                record.setStatus(MessageStatus.StatusRead);
            }
        }

        // The refresh pushes the changed statuses; without a controller the change stays local
        // only.
        if (null != controller)
            controller.refreshSession();

        if (!this.suppressUnreadCallbacks && null != d) {
            int count = getUnreadCount();

            // Every unread status was just set to read, so the count must be zero here.
            assert count == 0;
            d.onUnreadCountChanged(this, count);
        }
    }

    /**
     * Marks the given {@link io.dalvinia.core.model.Message} as read.
     *
     * @param message The {@link io.dalvinia.core.model.Message} to mark as read.
     */
    public void markAsRead(Message message) {
        // Messages not in this conversation, or already read, cause no refresh and no callback.
        if (this.messages.contains(message) && !message.isRead()) {
            SessionController controller = DalviNia.getController();
            Conversation.Delegate d = getDelegate();

            message.getRecord().setStatus(MessageStatus.StatusRead);

            if (null != controller)
                controller.refreshSession();

            if (!this.suppressUnreadCallbacks && null != d)
                d.onUnreadCountChanged(this, getUnreadCount());
        }
    }

    /**
     * Resends the given {@link io.dalvinia.core.model.Message} in the current {@link io.dalvinia.core.model.Conversation}.
     * <p>
     * Only messages which have previously failed to send via {@link Conversation#sendMessage(Message)} can be resent using this method.
     *
     * @param message The {@link io.dalvinia.core.model.Message} to resend.
     * @return The {@link io.dalvinia.core.model.Message} object which is generated as a replacement. Note that this is a brand new object and the reference in the list of {@link io.dalvinia.core.model.Message}s is different.
     */
    public Message retryMessage(Message message) {
        // Returns null for any status other than Failed, including Unsent and Sent.
        if (message.getUploadStatus() != MessageUploadStatus.Failed) {
            Log.w("Conversation", "Tried to retry a message that did not fail.");
            return null;
        }

        // Both lists are trimmed so the failed record is neither counted nor uploaded again.
        this.conversation.getMessages().remove(message.getRecord());
        this.messages.remove(message);

        // A fresh message with the same text starts as Unsent, which sendMessage requires.
        Message newMessage = new Message(message.getText());
        sendMessage(newMessage);

        return newMessage;
    }

    /**
     * Add a new message to the conversation.
     * <p>
     * The message is saved locally and then handed over for upload to the server.
     *
     * @param message The {@link io.dalvinia.core.model.Message} to add to the {@link io.dalvinia.core.model.Conversation}.
     */
    public void sendMessage(Message message) {
        SessionController controller = DalviNia.getController();

        if (message.getUploadStatus() != MessageUploadStatus.Unsent) {
            Log.w("Conversation", "Ignoring a message with upload status different from MessageUploadStatus.Unsent");
            return;
        }

        // Whitespace-only text, such as "  ", is rejected too.
        if (StringUtils.isEmpty(message.getText()) || message.getText().trim().isEmpty()) {
            Log.w("Conversation", "Ignoring a message with no text");
            return;
        }

        // With no controller the message is dropped silently, not queued.
        if (null != controller) {
            this.conversation.getMessages().add(message.getRecord());
            this.messages.add(message);
            controller.uploadMessage(message.getRecord());
        }
    }

    ServiceListener getListener() {
        return this.listener;
    }

    void loadNewMessages() {
        LinkedList<Message> newMessages = new LinkedList<>();
        List<io.dalvinia.core.model.Message> allRecords = conversation.getMessages();
        // Walks from the end backward and stops at the first wrapper already held, so only the
        // trailing run of new records is taken. New records must therefore be appended at the end.
        ListIterator<io.dalvinia.core.model.Message> i = allRecords.listIterator(allRecords.size());

        while (i.hasPrevious()) {
            io.dalvinia.core.model.Message record = i.previous();

            Message m = new Message(record);
            // contains depends on Message.equals; a fresh wrapper must compare equal to the held
            // one for the walk to stop.
            if (this.messages.contains(m)) {
                break;
            }

            // addFirst restores chronological order after the backward walk.
            newMessages.addFirst(m);
        }

        if (!newMessages.isEmpty()) {
            Conversation.Delegate d = getDelegate();

            this.messages.addAll(newMessages);
            if (null != d) {
                // Reset after both callbacks; an exception from the delegate would leave it set.
                suppressUnreadCallbacks = true;

                d.onMessagesReceived(this, newMessages);
                d.onUnreadCountChanged(this, getUnreadCount());

                suppressUnreadCallbacks = false;
            }
        }
    }

    void notifyMessageSent(Message message) {
        Delegate d = getDelegate();
        if (null != d) {
            d.onMessageSent(message, message.getUploadStatus());
        }
    }

    void notifyInitializationStatusChanged(InitializationStatus initializationStatus) {
        Delegate d = getDelegate();
        if (null != d) {
            d.onInitializationStatusChanged(initializationStatus);
        }
    }

    void updateRecord(io.dalvinia.core.model.Conversation record) {
        assert record != null;

        // Replaces the record, then picks up any messages it holds beyond those already wrapped.
        this.conversation = record;
        this.loadNewMessages();
    }

    private Conversation.Delegate getDelegate() {
        return this.delegate;
    }

    /**
     * The standard listener interface.
     */
    public interface Delegate {
        void onMessagesReceived(Conversation conversation, List<Message> messages);

        void onUnreadCountChanged(Conversation conversation, int count);

        void onMessageSent(Message message, MessageUploadStatus uploadStatus);

        void onInitializationStatusChanged(InitializationStatus initializationStatus);
    }
}
