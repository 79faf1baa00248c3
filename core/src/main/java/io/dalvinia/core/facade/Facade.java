/*
 * Persists the app boot and conversation models as serialized strings in Android
 * SharedPreferences. Each read or write goes through prefs(), which picks the preferences file
 * from the storage name and, when set, the namespace, so a storage name should be set before use.
 * Values are serialized by the injected Serializer and written with apply, which commits
 * asynchronously.
 */
package io.dalvinia.core.facade;

import android.content.Context;
import android.content.SharedPreferences;

import io.dalvinia.core.model.AppBoot;
import io.dalvinia.core.model.Conversation;
import io.dalvinia.core.utils.StringUtils;

/**
 * Facade stores and retrieves serializable data models.
 *
 */
public final class Facade {
    private final Serializer codec;
    private final Context context;
    private String namespace = "";
    private String storageName;

    public Facade(Context context, Serializer codec) {
        this.codec = codec;
        this.context = context;
    }

    /**
     * Resets the namespace first, so the file cleared is the one named by the storage name alone,
     * not a namespaced one.
     */
    public void clear() {
        namespace = "";
        SharedPreferences.Editor editor = prefs().edit();

        editor.clear();
        editor.apply();
    }

    public AppBoot getAppBoot() {
        String value = readString("appBoot");

        return this.codec.deserialize(value, AppBoot.class);
    }

    public Conversation getConversation() {
        String value = readString("conversation");

        return this.codec.deserialize(value, Conversation.class);
    }

    public void setAppBoot(AppBoot appBoot) {
        writeString("appBoot", this.codec.serialize(appBoot));
    }

    public void setConversation(Conversation conversation) {
        writeString("conversation", this.codec.serialize(conversation));
    }

    /**
     * Empty names are ignored and the earlier name is kept.
     */
    public void setStorageName(String name) {
        if (!StringUtils.isEmpty(name)) {
            storageName = name;
        }
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    private String readString(String key) {
        return prefs().getString(key, null);
    }

    private void writeString(String key, String value) {
        SharedPreferences.Editor editor = prefs().edit();

        editor.putString(key, value);
        editor.apply();
    }

    /**
     * With storage name s and namespace u1 the file is s:u1; with an empty namespace it is just s.
     */
    private SharedPreferences prefs() {
        String name;

        if (StringUtils.isEmpty(namespace)) {
            name = storageName;
        } else {
            name = storageName + ":" + namespace;
        }

        return this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }


    public interface Serializer {
        <T> T deserialize(String value, Class<T> type);

        String serialize(Object value);
    }
}
