/*
 * Collects connection settings through chained setters and turns them into a ConversationMonitor
 * when build is called. The setters only store values, and all checking happens in build. Build
 * rejects a missing app token, user id, conversation id, host or delegate by logging an error and
 * returning null, so callers must check its result. When no codec was set, build takes one from
 * ClientFactory.
 */
package io.dalvinia.core.monitor;

import android.util.Log;

import io.dalvinia.core.facade.ApiClient;
import io.dalvinia.core.facade.ClientFactory;
import io.dalvinia.core.utils.StringUtils;

public class ConversationMonitorBuilder {

    /**
     * Optional. If it is left null, build stores the ClientFactory codec here, so later builds on
     * the same builder reuse that codec.
     */
    private ApiClient.ApiCodec parser;

    private String appToken;
    private String appUserId;
    private String conversationId;
    /**
     * Build never checks this value, so it may be null and is passed to the monitor as it is.
     */
    private String jwt;
    private String host;

    private ConversationMonitor.Delegate delegate;


    /**
     * Checks run in a fixed order and return at the first one that fails, so only one error is
     * logged even when several values are absent.
     */
    public ConversationMonitor build() {
        if (StringUtils.isEmpty(appToken)) {
            Log.e("ConversationMonBuilder", "Could not build the ConversationMonitor without an appToken");
            return null;
        }

        if (StringUtils.isEmpty(appUserId)) {
            Log.e("ConversationMonBuilder", "Could not build the ConversationMonitor without an appUserId");
            return null;
        }

        if (StringUtils.isEmpty(conversationId)) {
            Log.e("ConversationMonBuilder", "Could not build the ConversationMonitor without a conversation to monitor");
            return null;
        }

        if (StringUtils.isEmpty(host)) {
            Log.e("ConversationMonBuilder", "Could not build the ConversationMonitor without an host to connect to");
            return null;
        }

        if (delegate == null) {
            Log.e("ConversationMonBuilder", "Could not build the ConversationMonitor without a delegate");
            return null;
        }

        if (parser == null) {
            parser = ClientFactory.getApiCodec();
        }

        return new ConversationMonitor(parser, appToken, appUserId, conversationId, jwt, host, delegate);
    }


    public ConversationMonitorBuilder setAppToken(String appToken) {
        this.appToken = appToken;
        return this;
    }


    public ConversationMonitorBuilder setAppUserId(String appUserId) {
        this.appUserId = appUserId;
        return this;
    }


    public ConversationMonitorBuilder setConversationId(String conversationId) {
        this.conversationId = conversationId;
        return this;
    }


    public ConversationMonitorBuilder setDelegate(ConversationMonitor.Delegate delegate) {
        this.delegate = delegate;
        return this;
    }


    public ConversationMonitorBuilder setHost(String host) {
        this.host = host;
        return this;
    }


    public ConversationMonitorBuilder setJwt(String jwt) {
        this.jwt = jwt;
        return this;
    }

}
