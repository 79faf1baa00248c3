package io.dalvinia.core;

/**
 * Settings when initializing DalviNia.
 */
public class Settings {
    /**
     * Fixed at construction; the service reads it when it connects.
     */
    private final String appToken;

    private boolean appWideGestureEnabled;
    private boolean gestureHintOnFirstLaunchEnabled;
    private boolean gcmAutoRegistrationEnabled;
    private String serviceHost;
    private String JWT;
    private String userId;

    /**
     * Initializes the <code>Settings</code> instance using your app token.
     * <p>
     * You can set other properties after initialization using the setter methods.
     *
     * @param token Your DalviNia app token.
     */
    public Settings(String token) {
        // Every feature starts enabled; callers opt out with the setters.
        this.appWideGestureEnabled = true;
        this.gestureHintOnFirstLaunchEnabled = true;
        this.gcmAutoRegistrationEnabled = true;

        this.appToken = token;
    }

    /**
     * Get your DalviNia app token.
     *
     * @return Your DalviNia app token.
     */
    public String getAppToken() {
        return this.appToken;
    }

    /**
     * @return Whether the app-wide gesture is enabled.
     */
    public boolean isAppWideGestureEnabled() {
        return this.appWideGestureEnabled;
    }

    /**
     * Sets whether the app-wide gesture is enabled.
     *
     * @param appWideGestureEnabled Whether to enable the app-wide gesture.
     */
    public void setAppWideGestureEnabled(boolean appWideGestureEnabled) {
        this.appWideGestureEnabled = appWideGestureEnabled;
    }

    /**
     * @return Whether to show the hint for the gesture to show the conversation on first app launch
     */
    public boolean isGestureHintOnFirstLaunchEnabled() {
        return this.gestureHintOnFirstLaunchEnabled;
    }

    /**
     * Sets whether the gesture hint is shown on first app launch.
     *
     * @param gestureHintOnFirstLaunchEnabled Whether to show the hint for the gesture to show the conversation on first app launch.
     */
    public void setGestureHintOnFirstLaunchEnabled(boolean gestureHintOnFirstLaunchEnabled) {
        this.gestureHintOnFirstLaunchEnabled = gestureHintOnFirstLaunchEnabled;
    }

    /**
     * @return Whether Google Cloud Messaging registration is automatic.
     */
    public boolean isGoogleCloudMessagingAutoRegistrationEnabled() {
        // Read by GcmInstanceIDListenerService on every token refresh.
        return this.gcmAutoRegistrationEnabled;
    }

    /**
     * Sets whether Google Cloud Messaging registration is automatic.
     *
     * @param gcmAutoRegistrationEnabled Whether to enable Google Cloud Messaging automatic registration.
     */
    public void setGoogleCloudMessagingAutoRegistrationEnabled(boolean gcmAutoRegistrationEnabled) {
        this.gcmAutoRegistrationEnabled = gcmAutoRegistrationEnabled;
    }

    /**
     * @return The host of the DalviNia server, for example <code>localhost:8443</code>, or null for the stored one.
     */
    public String getServiceHost() {
        return this.serviceHost;
    }

    /**
     * Sets the host of the DalviNia server that the library talks to.
     *
     * @param serviceHost The host, with its port if it has one.
     */
    public void setServiceHost(String serviceHost) {
        this.serviceHost = serviceHost;
    }

    /**
     * @return The JSON Web Token that authenticates the user, or null.
     */
    public String getJWT() {
        return this.JWT;
    }

    /**
     * Sets the JSON Web Token that authenticates the user.
     *
     * @param JWT The token.
     */
    public void setJWT(String JWT) {
        this.JWT = JWT;
    }

    /**
     * @return Your own id of the user, or null.
     */
    public String getUserId() {
        return this.userId;
    }

    /**
     * Sets your own id of the user.
     *
     * @param userId The user id.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
