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
import android.provider.Settings;
import android.util.Log;

import io.dalvinia.core.GcmRegistrationIntentService;
import io.dalvinia.core.GcmService;
import io.dalvinia.core.InitializationStatus;
import io.dalvinia.core.DalviNia;
import io.dalvinia.core.facade.ApiCallback;
import io.dalvinia.core.facade.ApiClient;
import io.dalvinia.core.facade.ClientFactory;
import io.dalvinia.core.facade.Facade;
import io.dalvinia.core.facade.FacadeFactory;
import io.dalvinia.core.model.AppConfig;
import io.dalvinia.core.model.Campaign;
import io.dalvinia.core.model.Conversation;
import io.dalvinia.core.model.ConversationList;
import io.dalvinia.core.model.EventResult;
import io.dalvinia.core.model.Message;
import io.dalvinia.core.model.User;
import io.dalvinia.core.model.response.AppBootResponse;
import io.dalvinia.core.model.response.ConversationListResponse;
import io.dalvinia.core.model.response.ConversationResponse;
import io.dalvinia.core.model.response.EventResponse;
import io.dalvinia.core.model.response.MessageSendResponse;
import io.dalvinia.core.monitor.ConversationMonitor;
import io.dalvinia.core.monitor.ConversationMonitorBuilder;
import io.dalvinia.core.utils.AppInfo;
import io.dalvinia.core.utils.DeviceInfo;
import io.dalvinia.core.utils.IdGenerator;
import io.dalvinia.core.utils.ListenerList;
import io.dalvinia.core.utils.SdkVersion;
import io.dalvinia.core.utils.Strings;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 *
 * The core Service class that manages the lifecycle of a Conversation, including sending and receiving messages,
 * app tokens, state saving, etc.
 */
public class DalviNiaService extends Service implements ConversationMonitor.Listener {

    /**
     * Built in the constructor, before onCreate, with the service itself as Context.
     */
    final ServicePreferences preferences;
    final Facade facade;
    final ApiClient client;

    private ConversationMonitor monitor;
    private boolean conversationCreating = false;

    private final LinkedList<Message> pendingMessages = new LinkedList<>();
    private final ListenerList<StatusListener> listeners = new ListenerList<>();

    /**
     * Created in onCreate and cleared in onDestroy; every scheduling helper checks for null, so
     * work posted after destroy is dropped.
     */
    private Handler handler;

    /**
     * The application configuration for this service.
     */
    AppConfig appConfig;

    /**
     * The active conversation details for the user
     */
    private final Conversation conversation = new Conversation();

    /**
     * A list of the event names that were tracked by the current service cycle
     */
    private final HashSet<String> trackedEvents = new HashSet<>();

    /**
     * Guards against queuing a second session sync; it is cleared when the session task finishes
     * or decides not to run.
     */
    boolean sessionScheduled = false;
    /**
     * Zero means no sync yet, so the first scheduleSessionSync sees a huge elapsed time and uses
     * the one second delay.
     */
    long lastSyncTime = 0L;
    private boolean sendingMessage = false;
    private boolean active = false;
    private boolean retryOnConnect = false;
    private InitializationStatus initializationStatus = InitializationStatus.Unknown;
    private ConnectionState connectionState = ConnectionState.Unknown;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    public DalviNiaService(){
        super();
        preferences = new ServicePreferences(this);
        facade = FacadeFactory.create(this);
        client = ClientFactory.create();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate must run only once per instance; a second Handler would orphan tasks posted on
        // the first.
        assert handler == null;

        handler = new Handler();

        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        if(handler != null) {
            // Pending tasks are removed first so none of them run against a destroyed service.
            handler.removeCallbacks(refreshTask);
            handler.removeCallbacks(validateTask);
            handler.removeCallbacks(sessionTask);
            handler = null;
        }
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(Message message) {
        // Duplicates are ignored by equals(), so a message seen from both polling and the monitor
        // is added and notified once.
        if(!conversation.getMessages().contains(message)){
            conversation.getMessages().add(message);
            applyConversation(conversation);
            GcmService.notify(this, message);
        }
    }

    public void start(String appToken) {
        // The device ID must exist before anything else, because validateAppToken later reads it
        // as the token for appBoot.
        ensureUserId();
        client.setAppToken(appToken);
        client.setServerUrl(preferences.getServerUrl());
        facade.setAppToken(appToken);

        // Cached config and conversation are restored before any network call, so the UI has data
        // while offline.
        mergeAppConfig(facade.getAppConfig());

        applyConversation(facade.getConversation());

        scheduleSessionSync();

        // Runs last; a Connected state triggers a refresh using the state restored above.
        checkConnectivity();
    }

    public boolean isActive() {
        return active;
    }

    public InitializationStatus getInitializationStatus(){
        return initializationStatus;
    }

    public void pause(){

        // Cleared before the refresh task is removed, so a refresh already running does not
        // reschedule itself.
        active = false;

        if(monitor != null){
            monitor.disconnect();
        }

        if(handler != null){
            handler.removeCallbacks(refreshTask);
        }
    }

    public void resume(){
        active = true;

        if(monitor != null){
            monitor.connect();
        }

        // Resuming fetches right away instead of waiting for the next refresh interval.
        fetchConversations();
    }

    /**
     * Attaches a StatusListener to the service. If this the first listener, then
     * this will kick off the polling loop.
     *
     * @param listener The listener to attach to the service
     */
    public void addStatusListener(StatusListener listener){
        listeners.add(listener);
        // Scheduling still needs a conversation ID and an active service; otherwise the call does
        // nothing.
        scheduleRefresh();
    }

    public void saveState() {
        facade.saveAppConfig(appConfig);
        facade.saveConversation(conversation);
        // Saving may also queue a session sync if the user was modified.
        scheduleSessionSync();
    }

    public void trackEvent(String eventName){
        if(appConfig != null) {

            // Campaign events go to the server once per service lifetime; other events are
            // recorded locally once.
            if (hasMatchingCampaign(eventName)) {
                if (!trackedEvents.contains(eventName)) {
                    client.trackEvent(getUserId(), eventName, appConfig.getUser(), new ApiCallback<EventResponse>() {
                        @Override
                        public void onComplete(EventResponse response) {
                            // Failed responses leave the event untracked, so the next trackEvent
                            // with that name tries again.
                            if (response.isSuccess()) {
                                EventResult result = response.getData();

                                // The user's changes went up with the event, so they are marked as
                                // synced to stop a redundant session sync.
                                appConfig.getUser().setModified(false);
                                facade.saveAppConfig(appConfig);

                                if (result != null && result.isSkipped()) {
                                    if (result.isAlreadyTriggered() || result.isCampaignInactive()) {
                                        // Events that can no longer fire are remembered so they
                                        // are not sent again this cycle.
                                        trackedEvents.add(eventName);
                                    } else {
                                        // A condition miss or a server error leaves the event
                                        // untracked, so later calls retry it.
                                        if (result.isConditionNotMet()) {
                                            Log.i("DalviNiaService", String.format("Event %s was tracked, but the user did not satisfy the conditions", eventName));
                                        } else {
                                            Log.e("DalviNiaService", String.format("Event %s was tracked, but POST to server failed. The event will be ignored (this time). Error: %d", eventName, result.getErrorCode()));
                                        }
                                    }

                                } else {
                                    trackedEvents.add(eventName);
                                    // A triggered campaign may have added a message, so
                                    // conversations are fetched at once.
                                    fetchConversations();
                                }
                            }
                        }
                    });
                }
            } else if (!isHandledEvent(eventName)) {
                // Non-campaign events are added to appConfig's event list, so isHandledEvent keeps
                // each name from being recorded twice.
                client.recordEvent(eventName);
                appConfig.getEvents().add(eventName);
            }
        }
    }

    public void validateAppToken(){

        // The stored device ID is what goes to appBoot as the token argument.
        final String appToken = preferences.getDeviceId();
        final String registrationId = preferences.getPushToken();

        if(handler != null) {
            // Any queued retry is dropped, so there is at most one pending validation.
            handler.removeCallbacks(validateTask);
        }

        client.appBoot(appToken,buildDeviceInfo(),registrationId,new ApiCallback<AppBootResponse>() {
            @Override
            public void onComplete(AppBootResponse response) {
                if(response.getStatusCode() == 200 && response.getData() != null){
                    // Read before the merge so a change of app can be detected below.
                    String previousAppId = getAppId();

                    setInitializationStatus(InitializationStatus.Success);

                    mergeAppConfig(response.getData());

                    // A different user ID from the server means the cached conversation belongs to
                    // someone else, so conversations are fetched again.
                    if(!Strings.areEqual(preferences.getUserId(),appConfig.getUserId())){
                        preferences.setUserId(appConfig.getUserId());
                        fetchConversations();
                    }

                    if(DalviNia.getSettings().isGoogleCloudMessagingAutoRegistrationEnabled()){
                        String appId = getAppId();

                        // GCM registration runs when there is no push token yet or the app ID
                        // changed, since the old token may not be valid for the new app.
                        if(appId != null && (registrationId == null || !Strings.areEqual(previousAppId,appId))){
                            startService(new Intent(DalviNiaService.this, GcmRegistrationIntentService.class));
                        }
                    }

                    // Sent after a successful boot; isHandledEvent keeps this name from ever being
                    // recorded as a custom event.
                    trackEvent("skt-appboot");

                }else if(response.getStatusCode() == 401){
                    setInitializationStatus(InitializationStatus.InvalidToken);
                    Log.e("DalviNiaService","DalviNia app token was invalid. Either the token is empty, or permissions for this app have been revoked.");
                }else if(response.getStatusCode() == 404){
                    setInitializationStatus(InitializationStatus.InvalidToken);
                    Log.e("DalviNiaService","No app was found matching the supplied app token. Please make sure you have entered it correctly.");
                }else{
                    // An unexpected error occurred
                    int delaySeconds = preferences.getRetryDelay();
                    Log.e("DalviNiaService",String.format("An unexpected error occurred when validating the app token. Retrying in %d seconds...",delaySeconds));

                    // While offline the failure is not reported and the retry waits for a
                    // Connected broadcast instead of a timer.
                    if(connectionState != ConnectionState.Connected){
                        retryOnConnect = true;
                        // Set directly so listeners are not notified of an offline failure.
                        initializationStatus = InitializationStatus.Unknown;
                    }else {
                        setInitializationStatus(InitializationStatus.Error);
                        // Retry delay from preferences is in seconds; for example 30 gives 30000
                        // ms.
                        postDelayed(validateTask,delaySeconds * 1000);
                    }
                }
            }
        });
    }

    /**
     * Gets a reference to the underlying model object. This should only be used
     * by the SDK for advanced functions. Clients should use the methods on DalviNia instead.
     *
     * @return The current user
     */
    public User getUser(){
        // Null until a config is loaded from disk or the server.
        return appConfig != null ? appConfig.getUser() : null;
    }

    /**
     * Get the current user's ID. If the current AppConfig is not available, the user ID
     * stored in the preferences is returned.
     */
    public String getUserId(){
        if(appConfig != null){
            return appConfig.getUserId();
        }else {
            return preferences.getUserId();
        }
    }

    public String encodeId(String id){
        return client.encodeId(id);
    }

    /**
     * Gets a reference to the current Conversation state. This should only be used by the SDK for advanced functions.
     * Clients should use the methods on DalviNia instead.
     */
    public Conversation getState(){
        return conversation;
    }

    public String getAppId(){
        return appConfig != null && appConfig.getApp() != null ? appConfig.getApp().getId() : null;
    }

    /**
     * Messages are queued even with no config; they are sent once a conversation exists and
     * sendNextMessage runs again.
     */
    public void sendMessage(Message message){

        // At most one creation request is in flight because createConversation checks
        // conversationCreating.
        if(appConfig != null && !hasConversation()){
            createConversation();
        }

        pendingMessages.addLast(message);
        sendNextMessage();
    }

    /**
     * Sets the push registration token sent by Google Cloud Messaging to the DalviNia service.
     *
     * @param registrationToken The registration ID generated by Google Cloud Messaging
     */
    public void setPushToken(String registrationToken){
        if(!Strings.areEqual(registrationToken,preferences.getPushToken())){
            preferences.setPushToken(registrationToken);
            // Revalidation is delayed five seconds, and postDelayed replaces any pending
            // validation, so quick token changes cause one appBoot.
            postDelayed(validateTask,5000);
        }
    }

    /**
     * Needs a non-null appConfig and a conversation ID; the monitor is built once and keeps the
     * IDs it was given.
     */
    private void ensureMonitor(){
        if(monitor == null){
            ConversationMonitorBuilder builder = new ConversationMonitorBuilder();
            builder.setAppToken(client.getAppToken());
            builder.setUserId(appConfig.getUserId());
            builder.setConversationId(conversation.getId());
            builder.setListener(this);
            builder.setServerUrl(preferences.getServerUrl());
            monitor = builder.build();
        }

        // Built even while paused, but it connects only while the service is active.
        if(isActive()){
            monitor.connect();
        }
    }

    private void createConversation(){
        assert conversation.getId() == null;

        // Returns with no retry, so queued messages stay pending until something else creates a
        // conversation.
        if(conversationCreating || getUserId() == null){
            return;
        }

        conversationCreating = true;

        client.createConversation(getUserId(), new ApiCallback<ConversationResponse>() {
            @Override
            public void onComplete(ConversationResponse response) {
                Conversation newConversation = response.getData();
                if(newConversation != null && !Strings.isEmpty(newConversation.getId())){
                    applyConversation(newConversation);
                    sendNextMessage();
                }else {
                    Log.e("DalviNiaService", "Unable to create the Conversation");
                }

                // Cleared on both success and failure so a later send can try again.
                conversationCreating = false;
            }
        });
    }

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Polling is skipped while the live monitor is connected; it only fills in when the
            // monitor is absent or down.
            if(monitor == null || !monitor.isConnected()){
                fetchConversations();
            }

            // Reschedules only while active, so pause() stops the loop.
            if(isActive()){
                scheduleRefresh();
            }
        }
    };

    private final Runnable validateTask = new Runnable() {
        @Override
        public void run() {
            validateAppToken();
        }
    };

    private final Runnable sessionTask = new Runnable() {
        @Override
        public void run() {
            // A session sync runs only for a known, modified user, and only when the config has no
            // App object.
            if(appConfig == null ||
                    appConfig.getUserId() == null ||
                    appConfig.getUser() == null ||
                    !appConfig.getUser().isModified() ||
                    appConfig.getApp() != null)
            {
                sessionScheduled = false;
                return;
            }

            client.startSession(appConfig.getUserId(),buildDeviceInfo(), new ApiCallback<AppBootResponse>() {
                @Override
                public void onComplete(AppBootResponse response) {
                    if(response.getStatusCode() == 200 && response.getData() != null){
                        mergeAppConfig(response.getData());
                        applyConversation(facade.getConversation());
                    }
                    sessionScheduled = false;
                    // Set even on failure, so the next sync waits a full session duration.
                    lastSyncTime = System.currentTimeMillis();
                }
            });
        }
    };

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnectivity();
        }
    };

    private Map<String,String> buildDeviceInfo(){

        Context applicationContext = getApplicationContext();

        Map<String, String> info = new LinkedHashMap<>();
        info.put("os", DeviceInfo.getOs());
        info.put("osVersion", DeviceInfo.getOsVersion());
        info.put("devicePlatform", String.format("%s %s", DeviceInfo.getManufacturer(), DeviceInfo.getModel()));
        info.put("appName", AppInfo.getAppName(applicationContext));
        info.put("appVersion", AppInfo.getAppVersion(applicationContext));
        info.put("carrier", DeviceInfo.getCarrier(applicationContext));
        info.put("radioAccessTechnology", DeviceInfo.getRadioAccessTechnology(applicationContext));
        // Compared case-insensitively; getNetworkType must not return null or this throws.
        info.put("wifi", DeviceInfo.getNetworkType(applicationContext).equalsIgnoreCase("WIFI") ? "YES" : "NO");
        info.put("appId", AppInfo.getAppId(applicationContext));
        info.put("sdkVersion", SdkVersion.getVersion());
        info.put("installer", AppInfo.getInstaller(applicationContext));
        info.put("platform", DeviceInfo.getPlatform());
        return info;
    }

    private void ensureUserId(){
        if(preferences.getDeviceId() == null){
            // Combined with a random UUID, so every install gets a new ID even when ANDROID_ID
            // repeats.
            String installUserId = Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            String mrid = UUID.randomUUID().toString();
            String userId = IdGenerator.generate(installUserId, mrid);
            preferences.setDeviceId(userId);
        }
    }

    /**
     * Gets whether the current Service state contains an active Conversation
     * @return true or false
     */
    final boolean hasConversation(){
        // Empty and null IDs both count as no conversation.
        return !Strings.isEmpty(conversation.getId());
    }

    private boolean isHandledEvent(String eventName){
        // Needs a non-null appConfig; the only caller checks it first.
        return eventName.equals("skt-appboot") || appConfig.getEvents().contains(eventName);
    }

    private boolean hasMatchingCampaign(String eventName){
        if(appConfig != null){
            for(Campaign campaign : appConfig.getCampaigns()){
                if(campaign.getEventNames().contains(eventName)){
                    return true;
                }
            }
        }
        return false;
    }

    private void setInitializationStatus(final InitializationStatus newStatus){
        if(initializationStatus != newStatus) {
            initializationStatus = newStatus;

            // Each listener is notified through the Handler, not inline.
            for (final StatusListener listener : listeners) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInitializationStatusChanged(newStatus);
                    }
                });
            }
        }
    }

    private void mergeAppConfig(AppConfig responseConfig){
        if(responseConfig != null) {
            if (appConfig == null) {
                appConfig = responseConfig;
            } else {
                appConfig.merge(responseConfig);
            }
            // The server response alone is saved, not the merged appConfig, so the file may lack
            // fields kept only in memory.
            facade.saveAppConfig(responseConfig);
        }
    }

    private void applyConversation(final Conversation newConversation){
        if(newConversation != null) {
            // The shared conversation object is updated in place so references from getState()
            // stay valid.
            conversation.update(newConversation);
            facade.saveConversation(conversation);

            // Listeners and the refresh loop react only once the conversation has a server ID.
            if(!Strings.isEmpty(newConversation.getId())){
                for (final StatusListener listener : listeners) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConversationUpdated(newConversation.getId());
                        }
                    });
                }
                scheduleRefresh();
            }
        }
    }

    private void notifyMessageListeners(final Message message){
        // Every message status change saves config and conversation to disk before listeners hear
        // of it.
        saveState();

        for (final StatusListener listener : listeners) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onMessageStatusChanged(message);
                }
            });
        }
    }

    private void setConnectionState(ConnectionState state){
        connectionState = state;
        // A Disconnected state only drops the monitor; a reconnect goes through scheduleRefresh
        // and fetchConversations to call ensureMonitor.
        switch (state){
            case Disconnected:
                if(monitor != null){
                    monitor.disconnect();
                }
                break;
            case Connected:
                if(retryOnConnect){
                    // Retry is for an appBoot that failed while offline; the flag is not cleared
                    // here, so every later reconnect validates again.
                    validateAppToken();
                }
                scheduleRefresh();
                break;
        }
    }

    /**
     * Sends the next message in the queue. If no message is available or a send request is in progress,
     * then nothing happens.
     */
    private void sendNextMessage(){

        if(sendingMessage){
            return;
        }

        if(getUserId() == null || Strings.isEmpty(conversation.getId()) || pendingMessages.isEmpty()){
            return;
        }

        // Removed before sending; a failure marks it SendingFailed and it is not requeued.
        final Message message = pendingMessages.pollFirst();

        sendingMessage = true;
        client.sendMessage(conversation, message, new ApiCallback<MessageSendResponse>() {
            @Override
            public void onComplete(MessageSendResponse response) {
                Message newMessage = response.getData();
                if(newMessage == null || Strings.isEmpty(newMessage.getId())){
                    message.setStatus(Message.MessageStatus.SendingFailed);
                }else {
                    // On success the message is already out of the queue, so this remove finds
                    // nothing.
                    pendingMessages.remove(message);
                    message.update(newMessage);
                    message.setStatus(Message.MessageStatus.Sent);
                }

                notifyMessageListeners(message);

                // Cleared before recursing so the next queued message can start; messages go one
                // at a time in order.
                sendingMessage = false;

                sendNextMessage();
            }
        });
    }

    final void fetchConversations(){
        if(getUserId() == null){
            return;
        }

        client.getConversations(getUserId(), new ApiCallback<ConversationListResponse>() {
            @Override
            public void onComplete(ConversationListResponse response) {
                if(response.isSuccess()){
                    ConversationList list = response.getData();
                    if(list != null && !list.isEmpty()){
                        // Only the first conversation in the list is used.
                        applyConversation(list.get(0));
                        ensureMonitor();
                    }

                    int interval = response.getRefreshInterval();
                    // Zero or negative intervals are ignored, keeping the last stored value.
                    if(interval > 0){
                        preferences.setRefreshInterval(interval);
                    }
                }
            }
        });
    }

    /**
     * Schedules a fetchConversations call at the current refresh interval.
     * If there is no Conversation, no listeners or the service is not active, then this will do nothing.
     */
    private void scheduleRefresh(){
        if(Strings.isEmpty(conversation.getId()) || listeners.isEmpty() || !isActive()){
            return;
        }
        // The interval is in seconds; for example 15 gives a delay of 15000 ms.
        postDelayed(refreshTask, preferences.getRefreshInterval() * 1000);
    }

    /**
     * Schedules a post() with an associated Runnable that fires after the specified amount of time has elapsed
     * @param runnable The callback Runnable
     * @param delayMs The amount of time that must elapse before the Runnable is posted
     */
    private void postDelayed(Runnable runnable, long delayMs){
        if(handler != null) {
            // Removing first means each runnable is pending at most once, and a new call pushes
            // back the old schedule.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, delayMs);
        }
    }

    /**
     * Immediately posts to the Handler the Runnable that is passed in
     * @param runnable The callback Runnable
     */
    private void post(Runnable runnable){
        if(handler != null) {
            // The same dedupe applies, but each caller builds a new Runnable, so nothing earlier
            // is removed.
            handler.removeCallbacks(runnable);
            handler.post(runnable);
        }
    }

    /**
     * Schedules a sync for the current session (if needed). If it is determined that the session duration
     * since the last sync call has passed, then the sync will be scheduled after one second.
     * If a sync has already been scheduled then this does nothing.
     */
    final void scheduleSessionSync(){
        if(appConfig == null || appConfig.getUser() == null){
            return;
        }

        User user = appConfig.getUser();
        if(!user.isModified()){
            return;
        }

        if(sessionScheduled){
            return;
        }

        long duration = preferences.getSessionDuration() * 1000;
        long elapsed = System.currentTimeMillis() - lastSyncTime;
        // Example: with a 60 s duration and 20 s since the last sync, delay = 40000 ms; after more
        // than 60 s it is 1000 ms.
        long delay = elapsed > duration ? 1000 : duration - elapsed;

        postDelayed(sessionTask, delay);

        sessionScheduled = true;
    }

    /**
     * Checks the ConnectivityManager to see if there is an active connection and if it's connected
     */
    private void checkConnectivity(){
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        if(connectivityManager != null){
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // A network must be both connected and available to count as Connected.
            if(info != null && info.isConnected() && info.isAvailable()){
                setConnectionState(ConnectionState.Connected);
            }else{
                setConnectionState(ConnectionState.Disconnected);
            }
        }
    }
}
