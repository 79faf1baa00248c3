/*
 * Ties the app's activity lifecycle to a bound DalviNiaService: start() registers for lifecycle
 * callbacks and binds, and the service pointer arrives later through the connection callback.
 * Until then, and again after a disconnect, getters return null and actions are dropped, except
 * the push token, which is stored and replayed on connect. The count of started activities drives
 * resume() and pause() on the service so it is active only while some activity is visible. start()
 * must run before the connection fires, because the handler reads the settings it stores.
 */
package io.dalvinia.core;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import io.dalvinia.core.model.AppUser;
import io.dalvinia.core.service.DalviNiaBinder;
import io.dalvinia.core.service.DalviNiaService;
import io.dalvinia.core.utils.StringUtils;

class SessionController implements Application.ActivityLifecycleCallbacks {
    private final Application application;
    private final Context appContext;
    private final Conversation conversation;

    private Settings settings;
    /**
     * Kept even while unbound so handleServiceConnected can pass it on once a service arrives.
     */
    private String pushToken;
    private DalviNiaService service;
    private AppUser cachedUser;
    /**
     * Started minus stopped activities; above zero means some activity is visible.
     */
    private int startedActivityCount;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            SessionController.this.handleServiceConnected(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            SessionController.this.handleServiceDisconnected();
        }
    };

    SessionController(Application application) {
        this.application = application;
        this.appContext = application.getApplicationContext();
        this.startedActivityCount = 0;
        this.conversation = new Conversation(new io.dalvinia.core.model.Conversation());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.startedActivityCount++;

        // Resumes the service when an activity starts while the service is paused, e.g. the first
        // start after going to background.
        if (this.service != null && !this.service.isActive()) {
            this.service.resume();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.startedActivityCount--;
        assert this.startedActivityCount >= 0;

        // Keeps the count at zero if stops outnumber starts, such as when callbacks were
        // registered while an activity was already started.
        if (this.startedActivityCount < 0) {
            this.startedActivityCount = 0;
        }

        // Pauses only when the last started activity stops, e.g. a count of 2 going to 1 leaves
        // the service active.
        if (this.startedActivityCount == 0 && this.service != null && this.service.isActive()) {
            this.service.pause();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    void start(Settings settings) {
        this.settings = settings;

        this.application.registerActivityLifecycleCallbacks(this);
        // BIND_AUTO_CREATE creates the service if it is not running; the binding completes later
        // through the connection.
        this.appContext.bindService(new Intent(this.appContext, DalviNiaService.class), this.connection,
                Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE);
    }

    void stop() {
        this.application.unregisterActivityLifecycleCallbacks(this);
        // DalviNia.init calls this through destroy() before starting a new controller.
        this.appContext.unbindService(this.connection);
    }

    void handleServiceConnected(IBinder iBinder) {
        this.service = ((DalviNiaBinder) iBinder).getService();
        // Needs the settings set by start(), which always runs before binding.
        this.service.initialize(this.settings, false);

        if (this.pushToken != null) {
            if (this.pushToken.isEmpty()) {
                this.service.setPushToken(null);
            } else {
                this.service.setPushToken(this.pushToken);
            }
        }

        this.service.validateAppToken();

        // Activities started before the connection saw a null service and could not resume it, so
        // it is resumed here.
        if (this.startedActivityCount > 0) {
            this.service.resume();
        }

        // Loads the service's current record before listening, so the conversation starts in step
        // and then follows updates.
        this.conversation.updateRecord(this.service.getConversation());

        this.service.addListener(this.conversation.getListener());
    }

    void handleServiceDisconnected() {
        this.service = null;
        // Drops the cached user so getUser fetches fresh data from the next bound service.
        this.cachedUser = null;
    }

    String getAppUserId() {
        if (this.service != null) {
            return this.service.getAppUserId();
        }

        return null;
    }

    String getUserProperty(String key) {
        if (this.service != null) {
            return this.service.getUserProperty(key);
        }

        return null;
    }

    InitializationStatus getInitializationStatus() {
        if (this.service != null) {
            return this.service.getInitializationStatus();
        }

        return null;
    }

    Conversation getConversation() {
        return this.conversation;
    }

    String getGoogleCloudMessagingProjectId() {
        if (this.service != null) {
            return this.service.getGoogleCloudMessagingProjectId();
        }

        return null;
    }

    Settings getSettings() {
        return this.settings;
    }

    AppUser getUser() {
        if (this.service != null) {
            // Fetched once per connection and reused until a disconnect clears it.
            if (this.cachedUser == null) {
                this.cachedUser = this.service.getAppUser();
            }

            return this.cachedUser;
        }

        return null;
    }

    void uploadMessage(io.dalvinia.core.model.Message message) {
        if (this.service != null) {
            this.service.sendMessage(message);
        }
    }

    void setGoogleCloudMessagingToken(String token) {
        if (this.service != null) {
            this.service.setPushToken(token);
        }

        // Stored even when unbound, so a token set before connecting is applied in
        // handleServiceConnected.
        this.pushToken = StringUtils.nullIfEmpty(token);
    }

    void refreshSession() {
        if (this.service != null) {
            this.service.saveState();
        }
    }

    void trackEvent(String eventName) {
        if (this.service != null) {
            this.service.trackEvent(eventName);
        }
    }

}
