package io.dalvinia.core.utils;

/**
 * SDK version information.
 */
public final class SdkVersion {
    /**
     * Returns a fixed literal; the value changes only by editing this line.
     */
    public static String getVersion() {
        return "1.0.0";
    }
}
