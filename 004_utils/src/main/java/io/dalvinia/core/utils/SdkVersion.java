package io.dalvinia.core.utils;

/**
 * Provides access to the current SDK version.
 */
public final class SdkVersion {

    /**
     * Returns a compile-time constant, so every call yields the same string.
     */
    public static String getVersion() {
        return "1.1.0"; // Hardcoded SDK version for this release
    }
}
