/*
 * Android service that keeps one app user's session (AppBoot) and a single conversation in sync
 * with the server. initialize() points the ApiClient and local store at the configured token, user
 * and host and restores cached state; validateAppToken() posts an app boot, merges the returned
 * session, runs an immediate refresh and may start GCM registration. Conversation updates arrive
 * from handler-driven polling, from a websocket ConversationMonitor started after a successful
 * fetch, and from replies to queued outgoing messages, which go out one at a time. All timers and
 * listener callbacks run through the handler made in onCreate(); while it is null, posts are
 * skipped.
 */
package io.dalvinia.core.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import io.dalvinia.core.GcmRegistrationIntentService;
import io.dalvinia.core.GcmService;
import io.dalvinia.core.InitializationStatus;
import io.dalvinia.core.Settings;
import io.dalvinia.core.DalviNia;
import io.dalvinia.core.facade.ApiClient;
import io.dalvinia.core.facade.ClientFactory;
import io.dalvinia.core.facade.Facade;
import io.dalvinia.core.facade.ResponseCallback;
import io.dalvinia.core.facade.StoreFactory;
import io.dalvinia.core.model.AppBoot;
import io.dalvinia.core.model.AppRule;
import io.dalvinia.core.model.AppUser;
import io.dalvinia.core.model.AppUserData;
import io.dalvinia.core.model.Conversation;
import io.dalvinia.core.model.ConversationList;
import io.dalvinia.core.model.Event;
import io.dalvinia.core.model.Message;
import io.dalvinia.core.model.Message.MessageStatus;
import io.dalvinia.core.model.response.AppBootResponse;
import io.dalvinia.core.model.response.AppUserResponse;
import io.dalvinia.core.model.response.ConversationListResponse;
import io.dalvinia.core.model.response.ConversationResponse;
import io.dalvinia.core.model.response.MessageResponse;
import io.dalvinia.core.model.response.TrackEventResponse;
import io.dalvinia.core.monitor.ConversationMonitor;
import io.dalvinia.core.monitor.ConversationMonitorBuilder;
import io.dalvinia.core.utils.AppUtils;
import io.dalvinia.core.utils.DeviceUtils;
import io.dalvinia.core.utils.IdGenerator;
import io.dalvinia.core.utils.ObserverList;
import io.dalvinia.core.utils.SdkVersion;
import io.dalvinia.core.utils.StringUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DalviNiaService extends Service implements ConversationMonitor.Delegate
{

    /**
     * Exists only between onCreate() and onDestroy(); every post helper checks it, so scheduling
     * outside that window does nothing.
     */
    private Handler handler;

    /**
     * Polling fallback: it fetches only while the websocket is down, then reposts itself while
     * active. scheduleRefresh() also ends the loop when there is no conversation id or no
     * listener.
     */
    private final Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            // If the monitor isn't connected, fetch new conversations
            if (monitor == null || !monitor.isConnected()) {
                fetchConversations();
            }

            // Schedule the next refresh while active
            if (isActive()) {
                scheduleRefresh();
            }
        }

    };

    /**
     * Kept as one instance so validateAppToken() and the post helpers can cancel or replace a
     * queued retry by identity.
     */
    private final Runnable validateRunnable = new Runnable() {

        @Override
        public void run() {
            validateAppToken();
        }

    };

    private final Runnable unreadPollRunnable = new Runnable() {

        @Override
        public void run() {
            // Only a modified app user is sent; without one the runnable does nothing.
            if (session == null || !session.getAppUser().getModified()) return;

            // The flag is cleared and the time recorded before the request, so a
            // scheduleUnreadPoll() from the callback measures its wait from this attempt.
            pollScheduled = false;
            lastPollTime = System.currentTimeMillis();
            apiClient.updateAppUser(session.getAppUserId(), session.getAppUser(), new ResponseCallback<AppUserResponse>() {
                @Override
                public void onResult(AppUserResponse response) {
                    // On success the modified flag is cleared and the session saved; if the server
                    // reports that the user needs a conversation and none exists locally,
                    // conversations are fetched.
                    if (response.isSuccessful()) {
                        AppUserData appUser = response.getBody();
                        session.getAppUser().setModified(false);
                        localStore.setAppBoot(session);

                        if (appUser != null && appUser.needsConversation() && !hasConversation()) {
                            DalviNiaService.this.fetchConversations();
                        }

                        // A positive poll interval from the response is stored as the retry delay,
                        // which validateAppToken() and setPushToken() later read as seconds.
                        if (response.getPollInterval() > 0) {
                            config.setRetryDelay(response.getPollInterval());
                        }
                    } else {
                        // Failure reschedules while the user is still modified: with a 60 second
                        // interval and a reply after 2 seconds, the next attempt is posted about
                        // 58000 ms later.
                        scheduleUnreadPoll();
                    }
                }
            });
        }

    };


    /**
     * Registered in onCreate() for connectivity changes and unregistered in onDestroy(); each
     * broadcast re-reads the active network.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectivity();
        }

    };


    final Facade localStore;

    final ApiClient apiClient;

    /**
     * FIFO queue of outgoing messages; sendPendingMessages() removes the head just before sending
     * it.
     */
    private final LinkedList<Message> pendingMessages = new LinkedList<>();

    private final ObserverList<ServiceListener> listeners = new ObserverList<>();

    /**
     * The one conversation instance; updates are merged into it, so the object returned by
     * getConversation() stays current.
     */
    private final Conversation conversation = new Conversation();

    /**
     * Trigger events that this instance must not post again; the set is kept only in memory.
     */
    private final HashSet<String> trackedEvents = new HashSet<>();

    private Settings settings;

    final ServicePreferences config;

    /**
     * Null until a cached or fetched app boot arrives; later boots are merged into the same
     * object.
     */
    AppBoot session;

    private ConversationMonitor monitor;

    /**
     * Stops a second createConversation request while one is outstanding.
     */
    private boolean creatingConversation = false;

    boolean pollScheduled = false;

    /**
     * Milliseconds of the last unread poll, 0 before the first, so the first scheduling waits only
     * one second.
     */
    long lastPollTime = 0;

    /**
     * True while one message request is in flight; keeps sends sequential.
     */
    private boolean sendingMessage = false;

    private boolean active = false;

    /**
     * Set when an app boot fails while offline, and consumed by the next Connected state to retry
     * it.
     */
    private boolean revalidatePending = false;

    private boolean appBootDisabled = false;

    private InitializationStatus initializationStatus = InitializationStatus.Unknown;

    private ConnectionState connectionState = ConnectionState.Unknown;


    // Service

    public DalviNiaService() {
        // Collaborators are built here, before initialize() supplies token, host and user.
        localStore = StoreFactory.create(this);
        apiClient = ClientFactory.getApiClient();
        config = new ServicePreferences(this);
    }

    // Service


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this same service instance.
        return new DalviNiaBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate() is expected to run once per instance.
        assert handler == null;

        handler = new Handler();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {

        // All three runnables are removed before the handler is dropped, so nothing queued runs
        // after destruction and later post attempts are skipped.
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
            handler.removeCallbacks(validateRunnable);
            handler.removeCallbacks(unreadPollRunnable);

            handler = null;
        }

        if (monitor != null) {
            monitor.disconnect();
            monitor.close();
        }

        unregisterReceiver(connectivityReceiver);

        super.onDestroy();
    }


    // ConversationMonitor.Delegate

    @Override
    public void onMessageReceived(Message message) {
        // contains() uses Message.equals, so a message already present by id, or by text, author
        // and received time, is ignored, and equals may copy the server id onto the stored copy. A
        // new message is appended, persisted and passed to listeners by merging the conversation
        // into itself, and GcmService.notify is called for it.
        if (!conversation.getMessages().contains(message)) {
            conversation.getMessages().add(message);
            updateConversation(conversation);

            GcmService.notify(this, message);
        }
    }

    // ConversationMonitor.Delegate


    // General

    public void initialize(Settings settings, Boolean disableAppBoot) 
    {
        // Order matters: a host override is saved to config before the ApiClient reads
        // config.getHost(), the device id exists before any boot, and the store's name and
        // namespace are set before cached state is read, so that state is per app token and user
        // id.
        this.appBootDisabled = disableAppBoot;
        this.settings = settings;

        if (settings.getServiceHost() != null) {
            config.setHost(settings.getServiceHost());
        }

        ensureDeviceId();

        apiClient.setAppToken(settings.getAppToken());
        apiClient.setHost(config.getHost());
        apiClient.setAuthToken(settings.getJWT());
        apiClient.setUserId(settings.getUserId());

        localStore.setStorageName(settings.getAppToken());
        localStore.setNamespace(settings.getUserId());

        // Null cached values leave the in-memory state untouched.
        updateAppBoot(localStore.getAppBoot());
        updateConversation(localStore.getConversation());

        scheduleUnreadPoll();
        // Posts no app boot by itself; a Connected state revalidates only when revalidatePending
        // was set earlier.
        updateConnectivity();
    }


    public boolean isActive() {
        return this.active;
    }


    public InitializationStatus getInitializationStatus() {
        return this.initializationStatus;
    }

    /**
     * Makes the service active
     */
    public void activate() {
        // Only sets the flag; unlike resume() it neither resumes the monitor nor fetches.
        this.active = true;
    }

    /**
     * Pauses active state.
     * To resume, call {@link DalviNiaService#resume()}
     */
    public void pause() {
        // Drops the websocket and the refresh loop; queued validate and unread-poll runnables stay
        // in place.
        this.active = false;

        if (this.monitor != null) {
            this.monitor.disconnect();
        }

        cancelRefresh();
    }

    /**
     * Resumes an inactive or paused service. To deactivate, call
     * {@link DalviNiaService#pause()}
     */
    public void resume() {
        // The fetch that follows also starts or resumes the monitor once a conversation is
        // returned.
        this.active = true;

        if (this.monitor != null) {
            this.monitor.resume();
        }

        fetchConversations();
    }


    public void addListener(ServiceListener listener) {
        // Starting the refresh loop here covers a conversation id that was known before the first
        // listener joined.
        listeners.add(listener);
        scheduleRefresh();
    }


    public void validateAppToken() {
        // Captured before the request; the callback uses this push token, not a later one, to
        // decide on GCM registration.
        final String deviceId = config.getDeviceId();
        final String pushToken = config.getPushToken();

        if (handler != null) {
            // Any queued retry is cancelled so only this request runs.
            handler.removeCallbacks(validateRunnable);
        }

        apiClient.postAppBoot(deviceId, buildDeviceInfo(), pushToken, new ResponseCallback<AppBootResponse>() {
            @Override
            public void onResult(AppBootResponse response) {
                if (response.getStatusCode() == 200 && response.getBody() != null) {
                    // The old conversation id is read before the new session is merged so that a
                    // change can be detected.
                    String prevId = getConversationId();

                    updateInitializationStatus(InitializationStatus.Success);
                    updateAppBoot(response.getBody());

                    // Do an immediate refresh on the service to get initial state
                    refreshRunnable.run();

                    // Register with GCM if there is no push token or the id changed
                    if (DalviNia.getSettings().isGoogleCloudMessagingAutoRegistrationEnabled()) {
                        String newId = getConversationId();

                        // GCM registration happens when no push token was set or the conversation
                        // id changed. It needs a new id; a null prevId with a non-null newId
                        // counts as changed.
                        if (newId != null && (pushToken == null || !StringUtils.areEqual(prevId, newId))) {
                            startService(new Intent(DalviNiaService.this, GcmRegistrationIntentService.class));
                        }
                    }

                    // Fire the appboot event
                    trackAppBoot();
                } else if (response.getStatusCode() == 401) {
                    // 401 and 404 are final: the status is set and refresh stops, with no retry
                    // scheduled.
                    updateInitializationStatus(InitializationStatus.Error);
                    cancelRefresh();
                    Log.e("DalviNiaService", "DalviNia app token was invalid. Either the token is empty, or permissions for this app have been revoked.");
                } else if (response.getStatusCode() == 404) {
                    updateInitializationStatus(InitializationStatus.InvalidToken);
                    cancelRefresh();
                    Log.e("DalviNiaService", "No app was found matching the supplied app token. Please make sure you have entered it correctly.");
                } else {
                    // Fallback, if all else fails. Try to salvage recoverable problems
                    int retryDelay = config.getRetryDelay();

                    // For other failures while offline, the attempt waits for the next Connected
                    // state and the status is reset to Unknown directly, so listeners are not
                    // told. While online, the status becomes Error and a retry is posted; a 30
                    // second retry delay gives 30000 ms.
                    cancelRefresh();
                    if (connectionState != ConnectionState.Connected) {
                        revalidatePending = true;
                        initializationStatus = InitializationStatus.Unknown;
                    } else {
                        Log.e("DalviNiaService", String.format("An unexpected error occurred when validating the app token. Retrying in %d seconds...", retryDelay));
                        updateInitializationStatus(InitializationStatus.Error);
                        postRunnableDelayed(validateRunnable, retryDelay * 1000);
                    }
                }
            }
        });
    }


    public AppUser getAppUser() {
        return this.session != null ? this.session.getAppUser() : null;
    }


    public String getAppUserId() {
        return this.session != null ? this.session.getAppUserId() : null;
    }


    public String getUserProperty(String key) {
        AppUser appUser = getAppUser();
        // Any stored property value is returned through toString(); a missing key or an absent
        // user gives null.
        Object value = appUser != null ? appUser.getProperties().get(key) : null;
        return value != null ? value.toString() : null;
    }


    public String getGoogleCloudMessagingProjectId() {
        return session != null && session.getSettings() != null
                ? session.getSettings().getGcmProjectNumber()
                : null;
    }


    public String localize(String appUserId) {
        // Returns the API client's avatar URL for the given app user id.
        return apiClient.getAvatarUrl(appUserId);
    }

    // General


    // Conversation

    public Conversation getConversation() {
        return conversation;
    }


    public String getConversationId() {
        // Read from the session settings, not from the conversation object that hasConversation()
        // checks.
        return session != null && session.getSettings() != null
                ? session.getSettings().getId()
                : null;
    }


    public void sendMessage(final Message message) {
        // Create the conversation if it hasn't been created already.
        if (session != null && !hasConversation()) {
            createConversation();
        }

        // Push the message onto the queue and attempt to send
        pendingMessages.add(message);
        sendPendingMessages();
    }

    // Conversation


    public void setPushToken(String pushToken) {
        int retryDelay = config.getRetryDelay();

        if (!StringUtils.areEqual(pushToken, config.getPushToken())) {
            config.setPushToken(pushToken);
            // A new push token forces a fresh app boot after the retry delay; the same token
            // does nothing.
            postRunnableDelayed(validateRunnable, retryDelay * 1000);
        }
    }


    public void saveState() {
        // Persists both objects, then re-arms the unread poll if the user has unsent changes.
        localStore.setAppBoot(session);
        localStore.setConversation(conversation);

        scheduleUnreadPoll();
    }


    public void trackEvent(final String eventName) {
        // Events named by any app rule go to trackUserEvent with the app user, until a reply marks
        // them tracked. Other events go through apiClient.trackEvent once and are recorded in the
        // session. skt-appboot, when no rule names it, is never sent, since hasTrackedEvent()
        // treats it as tracked.
        if (session == null) return;

        if (isTriggerEvent(eventName)) {
            if (!trackedEvents.contains(eventName)) {

                apiClient.trackUserEvent(getAppUserId(), eventName, session.getAppUser(), new ResponseCallback<TrackEventResponse>() {

                    @Override
                    public void onResult(TrackEventResponse response) {
                        // An unsuccessful response changes nothing, so the event can be sent again
                        // later.
                        if (response.isSuccessful()) {
                            Event event = response.getBody();
                            session.getAppUser().setModified(false);
                            localStore.setAppBoot(session);

                            // The error in the response decides the outcome. Events with an error
                            // are remembered only when rejected or capped. Those without are
                            // remembered and then fetch conversations, since a rule may have added
                            // messages.
                            if (event != null && event.hasError()) {
                                if (event.isRejected() || event.isLimitReached()) {
                                    trackedEvents.add(eventName);
                                } else if (event.isConditionUnmet()) {
                                    Log.i("DalviNiaService", String.format("Event %s was tracked, but the user did not satisfy the conditions", eventName));
                                } else {
                                    Log.e("DalviNiaService", String.format("Event %s was tracked, but POST to server failed. The event will be ignored (this time). Error: %d", eventName, event.getErrorCode()));
                                }
                            } else {
                                trackedEvents.add(eventName);
                                fetchConversations();
                            }
                        }
                    }

                });
            }
        } else if (!hasTrackedEvent(eventName)) {
            apiClient.trackEvent(eventName);
            // Recorded in the in-memory session; it reaches the store on the next setAppBoot().
            session.getEvents().add(eventName);
        }
    }


    public void pollUnread() {
        // Runs at once on the caller's thread, outside the handler; pollScheduled is cleared only
        // if the user is modified.
        this.unreadPollRunnable.run();
    }


    public void clearStore() {
        // Only the store is cleared; the in-memory session and conversation are kept.
        localStore.clear();
    }


    // Utility methods

    private void startMonitor() {
        // Built once with the conversation id of that moment, and later calls reuse it; it needs
        // session and settings, so initialize() must have run.
        if (monitor == null) {
            ConversationMonitorBuilder builder = new ConversationMonitorBuilder();
            builder.setAppToken(apiClient.getAppToken());
            builder.setAppUserId(session.getAppUserId());
            builder.setConversationId(conversation.getId());
            builder.setDelegate(this);
            builder.setHost(config.getHost());
            builder.setJwt(settings.getJWT());

            monitor = builder.build();
        }

        // An inactive service builds the monitor but leaves it unconnected until resume().
        if (isActive()) {
            monitor.resume();
        }
    }


    private void createConversation() {
        assert this.conversation.getId() == null;

        // Needs an app user id; the reply clears creatingConversation on both success and failure,
        // so a later send can try again.
        if (!this.creatingConversation && this.getAppUserId() != null) {
            this.creatingConversation = true;

            apiClient.createConversation(this.getAppUserId(),
                    new ResponseCallback<ConversationResponse>() {

                        @Override
                        public void onResult(ConversationResponse response) {
                            Conversation conversation = response.getBody();

                            // A conversation counts as created only with a non-empty id; then the
                            // queued messages are flushed.
                            if (conversation != null && !StringUtils.isEmpty(conversation.getId())) {
                                updateConversation(conversation);
                                sendPendingMessages();
                            } else {
                                Log.e("DalviNiaService", "Unable to create the Conversation");
                            }

                            creatingConversation = false;
                        }

                    });
        }
    }


    private Map<String,String> buildDeviceInfo() {

        Context applicationContext = this.getApplicationContext();

        // LinkedHashMap keeps the keys in insertion order for the request.
        Map<String,String> deviceInfo = new LinkedHashMap<>();
        deviceInfo.put("os", DeviceUtils.getOs());
        deviceInfo.put("osVersion", DeviceUtils.getOsVersion());
        deviceInfo.put("devicePlatform", String.format("%s %s", DeviceUtils.getManufacturer(), DeviceUtils.getModel()));
        deviceInfo.put("appName", AppUtils.getAppName(applicationContext));
        deviceInfo.put("appVersion", AppUtils.getAppVersion(applicationContext));
        deviceInfo.put("carrier", DeviceUtils.getCarrier(applicationContext));
        deviceInfo.put("radioAccessTechnology", DeviceUtils.getRadioAccessTechnology(applicationContext));
        // wifi is YES only when the network type equals WIFI, ignoring case.
        deviceInfo.put("wifi", DeviceUtils.getNetworkType(applicationContext).equalsIgnoreCase("WIFI") ? "YES" : "NO");
        deviceInfo.put("appId", AppUtils.getAppId(applicationContext));
        deviceInfo.put("sdkVersion", SdkVersion.getVersion());
        deviceInfo.put("installer", AppUtils.getInstaller(applicationContext));
        deviceInfo.put("platform", DeviceUtils.getPlatform());

        return deviceInfo;
    }


    private void ensureDeviceId() {
        // Created once through IdGenerator from ANDROID_ID and a random UUID salt and saved in
        // config; later calls keep the stored id.
        if (config.getDeviceId() == null) {
            String seed = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            String salt = UUID.randomUUID().toString();
            String deviceId = IdGenerator.generate(seed, salt);
            config.setDeviceId(deviceId);
        }
    }


    final boolean hasConversation() {
        return !StringUtils.isEmpty(conversation.getId());
    }


    private boolean hasTrackedEvent(String eventName) {
        // skt-appboot counts as tracked, so it never takes the plain trackEvent path.
        return eventName.equals("skt-appboot") || session.getEvents().contains(eventName);
    }


    private boolean isTriggerEvent(String eventName) {
        // True when any rule in the session lists the event; false without a session.
        if (session != null) {
            for (AppRule rule : session.getRules()) {
                if (rule.getEvents().contains(eventName)) {
                    return true;
                }
            }
        }

        return false;
    }


    private void updateInitializationStatus(final InitializationStatus status) {
        // Listeners hear only real changes; each callback is posted to the handler separately.
        if (this.initializationStatus != status) {
            this.initializationStatus = status;

            for (final ServiceListener listener : this.listeners) {
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInitializationStatusChanged(status);
                    }
                });
            }
        }
    }


    private void updateAppBoot(AppBoot updatedAppBoot) {
        if (updatedAppBoot != null) {
            // The first boot becomes the session, later ones are merged into it, and the result is
            // stored.
            if (session == null) {
                session = updatedAppBoot;
            } else {
                session.merge(updatedAppBoot);
            }

            localStore.setAppBoot(session);
        }
    }


    private void updateConversation(final Conversation updated) {
        if (updated != null) {
            // Merges into the single instance and stores it. Any update with a non-empty id, even
            // an unchanged one, notifies every listener and re-arms the refresh loop.
            conversation.merge(updated);

            // Update the local conversation state store
            localStore.setConversation(conversation);

            // Send broadcasts to subscribers
            if (!StringUtils.isEmpty(updated.getId())) {
                for (final ServiceListener listener : listeners) {
                    postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConversationIdChanged(updated.getId());
                        }
                    });
                }

                scheduleRefresh();
            }
        }
    }


    private void broadcastMessage(final Message message) {
        // State is saved before listeners hear of the message.
        saveState();

        for (final ServiceListener listener : listeners) {
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    listener.onMessageReceived(message);
                }
            });
        }
    }


    private void onConnectionStateChanged(ConnectionState state) {
        // The state is stored before acting, so the validateAppToken() started here sees
        // Connected. Disconnected only drops the websocket; reconnection comes later through a
        // refresh fetch, which calls startMonitor().
        this.connectionState = state;

        switch (state) {
            case Connected:
                if (revalidatePending) {
                    revalidatePending = false;
                    validateAppToken();
                }

                scheduleRefresh();
                break;

            case Disconnected:
                if (this.monitor != null) {
                    monitor.disconnect();
                }
                break;

            default:
                // Do nothing
                break;
        }
    }


    private void sendPendingMessages() {
        // Sends at most one message at a time, and each reply triggers the next. A failed message
        // is not put back in the queue; it is broadcast with SendingFailed and the next one is
        // tried.
        if (this.sendingMessage) return;

        if (this.getAppUserId() != null
                && !StringUtils.isEmpty(this.conversation.getId())
                && !pendingMessages.isEmpty()) {

            final Message message = pendingMessages.pollFirst();
            this.sendingMessage = true;

            this.apiClient.sendMessage(this.conversation, message,
                    new ResponseCallback<MessageResponse>() {

                        @Override
                        public void onResult(MessageResponse response) {
                            Message result = response.getBody();

                            // If the request was successful, make sure it is marked as sent
                            if (result != null && !StringUtils.isEmpty(result.getId())) {
                                pendingMessages.remove(message);
                                message.merge(result);
                                message.setStatus(MessageStatus.Sent);
                            } else {
                                message.setStatus(MessageStatus.SendingFailed);
                            }

                            // Broadcast the message update
                            broadcastMessage(message);

                            // Continue sending other pending messages
                            sendingMessage = false;
                            sendPendingMessages();
                        }

                    });
        }
    }


    /**
     * Only the first conversation in the list is used. notifyNewMessages() runs before
     * updateConversation() because it compares against the stored copy that the update overwrites.
     * A positive poll interval becomes the refresh delay in seconds.
     */
    final void fetchConversations() {
        if (this.getAppUserId() != null) {
            apiClient.fetchConversations(this.getAppUserId(), new ResponseCallback<ConversationListResponse>() {
                @Override
                public void onResult(ConversationListResponse response) {
                    if (response.isSuccessful()) {
                        ConversationList conversations = response.getBody();

                        if (conversations != null && !conversations.isEmpty()) {
                            notifyNewMessages(conversations.get(0));
                            updateConversation(conversations.get(0));
                            startMonitor();
                        }

                        if (response.getPollInterval() > 0) {
                            config.setRefreshDelay(response.getPollInterval());
                        }
                    }
                }
            });
        }
    }


    /**
     * Delay is in seconds: a refresh delay of 10 posts the runnable after 10000 ms.
     */
    private void scheduleRefresh() {
        // If there is no conversation id or observers or we are inactive, return
        if (StringUtils.isEmpty(conversation.getId()) || listeners.isEmpty() || !isActive()) {
            return;
        }

        // Post the delayed runnable with the refresh interval
        postRunnableDelayed(refreshRunnable, config.getRefreshDelay() * 1000);
    }


    private void cancelRefresh() {
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }


    /**
     * Removing first keeps at most one copy of a runnable queued, so a later call pushes the run
     * back rather than adding another.
     */
    private void postRunnableDelayed(final Runnable r, long delay) {
        if (handler != null) {
            handler.removeCallbacks(r);
            handler.postDelayed(r, delay);
        }
    }


    /**
     * Same replace-then-post rule; listener callbacks are new Runnable objects, so they never
     * cancel each other.
     */
    private void postRunnable(final Runnable r) {
        if (handler != null) {
            handler.removeCallbacks(r);
            handler.post(r);
        }
    }


    final void scheduleUnreadPoll() {
        if (session == null || session.getAppUser() == null || !session.getAppUser().getModified()) {
            return;
        }

        // Waits out the rest of the interval since the last poll, or 1 second once it has passed:
        // with a 60 second interval, a poll 20 s ago gives 40000 ms and one 90 s ago gives 1000
        // ms.
        if (!pollScheduled) {
            long interval = config.getUnreadPollInterval();
            long timeSinceLast = System.currentTimeMillis() - lastPollTime;
            long timeToNext = interval * 1000;

            if (timeSinceLast > (interval * 1000)) {
                timeToNext = 1000;
            } else {
                timeToNext -= timeSinceLast;
            }

            postRunnableDelayed(unreadPollRunnable, timeToNext);
            pollScheduled = true;
        }
    }


    private void updateConnectivity()
    {
        // A missing ConnectivityManager leaves the state unchanged; otherwise the network must be
        // both connected and available to count as Connected.
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();

            if (info != null && info.isConnected() && info.isAvailable()) {
                onConnectionStateChanged(ConnectionState.Connected);
            } else {
                onConnectionStateChanged(ConnectionState.Disconnected);
            }
        }
    }


    private void notifyNewMessages(Conversation latest) {
        // Compares message counts with the stored conversation. When there are new messages, it
        // walks from the first new index and notifies only the first one not written by this app
        // user; for 3 stored and 5 fetched messages, indexes 3 and 4 are checked. Nothing happens
        // without a stored conversation.
        Conversation existing = localStore.getConversation();

        if (existing != null) {
            List<Message> latestMessages = latest.getMessages();
            List<Message> existingMessages = existing.getMessages();

            if (latestMessages.size() > existingMessages.size()) {
                Message notify = null;
                int startIndex = existingMessages.size();

                for (int i = startIndex; i < latestMessages.size(); i++) {
                    Message message = latestMessages.get(i);

                    if (!getAppUserId().equals(message.getAuthorId())) {
                        notify = message;
                        break;
                    }
                }

                if (notify != null) {
                    GcmService.notify(this, notify);
                }
            }
        }
    }


    private void trackAppBoot() {
        // Skipped when app boot tracking was disabled in initialize().
        if (!appBootDisabled) {
            trackEvent("skt-appboot");
        }
    }

}
