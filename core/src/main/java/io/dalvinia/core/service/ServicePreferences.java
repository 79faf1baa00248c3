package io.dalvinia.core.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The service's own settings, kept on the device. The SharedPreferences are opened only when a
 * value is used, because the service builds this before it has a context.
 */
class ServicePreferences {
    private final Context context;

    ServicePreferences(Context context) {
        this.context = context;
    }

    String getDeviceId() {
        return prefs().getString("deviceId", null);
    }

    void setDeviceId(String deviceId) {
        // apply() updates the in-memory value at once and writes to disk later, so a following get
        // already sees it.
        prefs().edit().putString("deviceId", deviceId).apply();
    }

    /**
     * The push token that the app boot sends.
     */
    String getPushToken() {
        // The token lives under the key "userId"; renaming the key would lose tokens already saved
        // on devices.
        return prefs().getString("userId", null);
    }

    void setPushToken(String pushToken) {
        prefs().edit().putString("userId", pushToken).apply();
    }

    String getHost() {
        return prefs().getString("host", null);
    }

    void setHost(String host) {
        prefs().edit().putString("host", host).apply();
    }

    /**
     * In seconds, like the other delays.
     */
    int getRetryDelay() {
        // 15 seconds until a delay is stored.
        return prefs().getInt("retryDelay", 15);
    }

    void setRetryDelay(int retryDelay) {
        prefs().edit().putInt("retryDelay", retryDelay).apply();
    }

    int getRefreshDelay() {
        return prefs().getInt("refreshDelay", 60);
    }

    void setRefreshDelay(int refreshDelay) {
        prefs().edit().putInt("refreshDelay", refreshDelay).apply();
    }

    int getUnreadPollInterval() {
        return prefs().getInt("unreadPollInterval", 60);
    }

    private SharedPreferences prefs() {
        // Looked up on every call so that nothing touches the context before it is needed.
        return context.getSharedPreferences("DalviNiaService", Context.MODE_PRIVATE);
    }
}
