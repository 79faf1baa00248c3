package io.dalvinia.core;

/**
 * The status of the DalviNia initialization.
 */
public enum InitializationStatus {
    /**
     * Reported through Conversation.Delegate.onInitializationStatusChanged.
     */
    Success,
    Error,
    InvalidToken,
    Unknown,
}
