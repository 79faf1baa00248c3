/*
 * Reads facts about the host app for the app boot from the app's own Context and the Android
 * package manager.
 */
package io.dalvinia.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What the app boot tells the server about the host app.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static String getAppName(Context context) {
        // loadLabel gives a CharSequence, so String.valueOf turns it into a String.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static String getAppVersion(Context context) {
        try {
            // Flags 0 asks for no extra package data. If the package lookup throws
            // NameNotFoundException, the version is null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    @SuppressWarnings("deprecation")
    public static String getInstaller(Context context) {
        // The platform returns null when it records no installer for the package.
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }
}
