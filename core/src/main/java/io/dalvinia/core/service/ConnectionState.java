package io.dalvinia.core.service;

/**
 * The network state that the service last saw.
 */
public enum ConnectionState {
    /**
     * Holds only until the service's first connectivity check.
     */
    Unknown,
    Connected,
    Disconnected,
}
