/*
 * Formats dates as ISO 8601 text in UTC.
 */
package io.dalvinia.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates as ISO 8601 in UTC, for example 2015-06-01T10:00:00.000Z.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    public static String format(Date date) {
        // Each call builds its own SimpleDateFormat, which is not thread-safe. The 'Z' is literal
        // text, so it is only right because the zone is set to UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
