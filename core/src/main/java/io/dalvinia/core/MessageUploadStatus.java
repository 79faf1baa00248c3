package io.dalvinia.core;

/**
 * The status of a {@link Message}.
 */
public enum MessageUploadStatus {
    /**
     * sendMessage accepts only Unsent messages, and retryMessage only Failed ones.
     */
    Unsent,
    Failed,
    Sent,
    NotUserMessage,
}
