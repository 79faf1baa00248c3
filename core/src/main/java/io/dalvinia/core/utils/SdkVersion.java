/*
 * Reports the SDK version as a fixed string literal.
 */
package io.dalvinia.core.utils;

/**
 * The SDK version.
 */
public final class SdkVersion {
    
    /**
     * Static, so callers need no instance; every call returns the same value.
     */
    public static String getVersion() {
        return "1.1.1";
    }
}
