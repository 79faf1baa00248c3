package io.dalvinia.core;

import android.app.Application;
import android.util.Log;

/**
 * This the main DalviNia class for the android SDK.
 * <p>
 * Init DalviNia by calling the {@link io.dalvinia.core.DalviNia#init(android.app.Application, String)} method.
 */
@SuppressWarnings("unused")
public final class DalviNia {
    /**
     * Null before init and after destroy; every static accessor checks it.
     */
    private static SessionController controller = null;

    private DalviNia() {
    }

    /**
     * Initialize DalviNia using your app token. This uses the default settings.
     *
     * @param application The running <code>android.app.Application</code>.
     * @param token       Your app token.
     */
    public static void init(Application application, String token) {
        init(application, new Settings(token));
    }

    /**
     * Initialize DalviNia using a full settings object.
     *
     * @param application The running <code>android.app.Application</code>.
     * @param settings    The settings to use.
     */
    public static void init(Application application, Settings settings) {
        // Re-initializing stops and discards any earlier controller first, so only one is bound at
        // a time.
        destroy();

        controller = new SessionController(application);
        controller.start(settings);
    }

    /**
     * Stops recording Activity lifecycle if started, destroys all in-memory state.
     */
    public static void destroy() {
        if (controller != null) {
            controller.stop();
        }

        // Cleared even if it was already null, leaving the class uninitialized.
        controller = null;
    }

    /**
     * Get the current settings, or null if unitialized.
     *
     * @return The current settings, or null if unitialized.
     */
    public static Settings getSettings() {
        // Before init this logs an error and returns null.
        if (DalviNia.isInitialized()) {
            return DalviNia.controller.getSettings();
        }

        return null;
    }

    /**
     * Get the current conversation, or null if unitialized.
     *
     * @return The current conversation, or null if unitialized.
     */
    public static Conversation getConversation() {
        if (DalviNia.isInitialized()) {
            return DalviNia.controller.getConversation();
        }

        return null;
    }

    /**
     * Get the current initialization status, or null if unitialized.
     *
     * @return The current initialization status, or null if unitialized.
     */
    public static InitializationStatus getInitializationStatus() {
        if (DalviNia.isInitialized()) {
            return DalviNia.controller.getInitializationStatus();
        }

        return null;
    }

    /**
     * Get the Google Cloud Messaging sender ID for the app.
     *
     * @return the Google Cloud Messaging sender ID for the app.
     */
    public static String getGoogleCloudMessagingProjectId() {
        if (DalviNia.isInitialized()) {
            return DalviNia.controller.getGoogleCloudMessagingProjectId();
        }

        return null;
    }

    /**
     * Set the Google Cloud Messaging token to identify the device in order to show notifications.
     *
     * @param token A token received from Google Cloud Messaging.
     */
    public static void setGoogleCloudMessagingToken(String token) {
        // Before init the token is discarded, not kept for later.
        if (DalviNia.isInitialized()) {
            DalviNia.controller.setGoogleCloudMessagingToken(token);
        }
    }

    /**
     * Tracks an event for the current user.
     *
     * @param eventName The name of the event.
     */
    public static void track(String eventName) {
        if (DalviNia.isInitialized()) {
            DalviNia.controller.trackEvent(eventName);
        }
    }

    /**
     * Package-level access that returns null before init, after logging an error.
     */
    static SessionController getController() {
        if (isInitialized()) {
            return controller;
        }

        return null;
    }

    /**
     * Logs on every call made while uninitialized.
     */
    private static boolean isInitialized() {
        if (controller == null) {
            Log.e("DalviNia", "DalviNia has been called without being initialized first!");
            return false;
        }

        return true;
    }

}
