package io.dalvinia.core.utils;

/**
 * String checks shared by the library.
 */
public final class StringUtils {

    /**
     * Static helpers only, so there is no instance to create.
     */
    private StringUtils() {
    }

    /**
     * Null counts as empty, but a string of spaces does not.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Two nulls are equal.
     */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Both null and "" become null, and any other value is returned unchanged.
     */
    public static String nullIfEmpty(String value) {
        return isEmpty(value) ? null : value;
    }
}
