package io.dalvinia.core.facade;

import android.content.Context;
import android.content.SharedPreferences;

import io.dalvinia.core.model.AppConfig;
import io.dalvinia.core.model.Conversation;
import io.dalvinia.core.utils.StringUtils;

/**
 * Simple wrapper around the SharedPreferences used to store DalviNia data on the device.
 */
public final class Persistence {
    /**
     * Converts stored strings to and from model objects; the same instance handles every key in
     * this file.
     */
    private final Marshaller marshaller;
    private final Context context;

    public Persistence(Context context, Marshaller marshaller) {
        this.marshaller = marshaller;
        this.context = context;
    }

    /**
     * Resets the state of a persistence instance and its SharedPreferences. This will remove all stored data.
     */
    public void clear() {
        // Wipes every key in the shared preferences file, including the stored app token.
        SharedPreferences.Editor edit = preferences().edit();
        edit.clear();
        edit.apply();
    }

    public AppConfig getAppBoot() {
        // Returns null when nothing has been stored yet, since readString falls back to null.
        return marshaller.deserialize(readString("appBoot"), AppConfig.class);
    }

    public Conversation getConversation() {
        return marshaller.deserialize(readString("conversation"), Conversation.class);
    }

    public void setAppBoot(AppConfig boot) {
        putString("appBoot", marshaller.serialize(boot));
    }

    public void setConversation(Conversation conversation) {
        putString("conversation", marshaller.serialize(conversation));
    }

    /**
     * Stores the app token; stored data is cleared when it differs from the previous token.
     */
    public void setAppToken(String appToken) {
        if (StringUtils.isEmpty(appToken)) {
            return;
        }

        String appTokenCurr = readString("appToken");
        // Clearing happens only when an earlier token exists and differs, so a first-time token
        // keeps any data already stored.
        if (appTokenCurr != null && appToken != null && !StringUtils.areEqual(appTokenCurr, appToken)) {
            clear();
        }

        // Written after clear() so that the new token survives the wipe.
        putString("appToken", appToken);
    }

    private String readString(String key) {
        return preferences().getString(key, null);
    }

    private void putString(String key, String value) {
        SharedPreferences.Editor edit = preferences().edit();
        edit.putString(key, value);
        edit.apply();
    }

    private SharedPreferences preferences() {
        // Every call looks the file up by the same name, so all Persistence instances share one
        // store.
        return context.getSharedPreferences("DalviNiaPersistence", Context.MODE_PRIVATE);
    }

    public static interface Marshaller {
        /**
         * Serialize an object.
         */
        public String serialize(Object from);

        /**
         * Deserialize an object.
         */
        public <T> T deserialize(String json, Class<T> to);
    }
}
