package io.dalvinia.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * What the app boot and the user agent tell the server about the device.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static String getOs() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getPlatform() {
        // Lower case, unlike getOs(); each value is sent as it stands.
        return "android";
    }

    public static String getCarrier(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Empty rather than null when there is no telephony service.
        return telephony != null ? telephony.getNetworkOperatorName() : "";
    }

    /**
     * The subtype of the active network, such as LTE, or an empty string without one.
     */
    public static String getRadioAccessTechnology(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null ? info.getSubtypeName() : "";
    }

    /**
     * The type of the active network, such as WIFI or MOBILE, or an empty string without one.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // The null check means callers always get a string to send.
        return info != null && info.getTypeName() != null ? info.getTypeName() : "";
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null with no connectivity service or no active network; callers turn that into an empty
        // string.
        return connectivity != null ? connectivity.getActiveNetworkInfo() : null;
    }
}
