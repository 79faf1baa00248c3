package io.dalvinia.core.monitor;

import android.util.Log;

import io.dalvinia.core.facade.ApiClient;
import io.dalvinia.core.facade.ApiClientFactory;
import io.dalvinia.core.utils.StringUtils;

/**
 * Builds a {@link ConversationMonitor}
 */
public class ConversationMonitorBuilder {

    private String appToken;
    private String appUserId;
    private String conversationId;
    private String host;
    private ConversationMonitor.MessageDelegate delegate;
    private ApiClient.JsonCodec listener;

    /**
     * Provides an instance of the {@link ConversationMonitor} based on the values
     * provided
     * @return {@link ConversationMonitor}
     */
    public ConversationMonitor build() {

        // Every check returns null instead of throwing, so callers must handle a null monitor.
        if(StringUtils.isEmpty(appToken)){
            Log.e("ConversationMonBuilder", "Could not build the ConversationMonitor without an appToken");
            return null;
        }

        if(StringUtils.isEmpty(appUserId)){
            Log.e("ConversationMonBuilder", "Could not build the ConversationMonitor without an appUserId");
            return null;
        }

        if(StringUtils.isEmpty(conversationId)){
            Log.e("ConversationMonBuilder", "Could not build the ConversationMonitor without a conversation to monitor");
            return null;
        }

        if(StringUtils.isEmpty(host)){
            Log.e("ConversationMonBuilder", "Could not build the ConversationMonitor without an host to connect to");
            return null;
        }

        if(delegate == null) {
            Log.e("ConversationMonBuilder", "Could not build the ConversationMonitor without a delegate");
            return null;
        }

        // A codec is optional; without one the factory default is used, and the builder keeps it
        // for later builds.
        if(listener == null) {
            listener = ApiClientFactory.createCodec();
        }

        // The monitor is built disconnected; resume must be called to connect.
        return new ConversationMonitor(listener, appToken, appUserId, conversationId, host, delegate);
    }

    /**
     * Adds the application token to the {@link ConversationMonitor}
     * @param token the assigned application token
     * @return a {@link ConversationMonitorBuilder}
     */
    public ConversationMonitorBuilder setAppToken(String token){
        this.appToken = token;
        return this;
    }

    /**
     * Adds the AppUserId to the {@link ConversationMonitor}
     * @param appUserId a AppUserId String
     * @return a {@link ConversationMonitorBuilder}
     */
    public ConversationMonitorBuilder setAppUserId(String appUserId){
        this.appUserId = appUserId;
        return this;
    }

    /**
     * Adds the Conversation id to the {@link ConversationMonitor}
     * @param conversationId a Conversation id
     * @return a {@link ConversationMonitorBuilder}
     */
    public ConversationMonitorBuilder setConversationId(String conversationId){
        this.conversationId = conversationId;
        return this;
    }

    /**
     * Adds a delegate Message listener to the {@link ConversationMonitor}
     * @param delegate a Message delegate
     * @return a {@link ConversationMonitorBuilder}
     */
    public ConversationMonitorBuilder setDelegate(ConversationMonitor.MessageDelegate delegate){
        this.delegate = delegate;
        return this;
    }

    /**
     * Adds the hostname to the {@link ConversationMonitor}
     * @param host a hostname to connect to
     * @return a {@link ConversationMonitorBuilder}
     */
    public ConversationMonitorBuilder setHost(String host){
        this.host = host;
        return this;
    }
}
