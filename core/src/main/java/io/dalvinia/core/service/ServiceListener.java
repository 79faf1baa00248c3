/*
 * Callback interface whose three methods report a new initialization status, a changed
 * conversation id and a received message.
 */
package io.dalvinia.core.service;

import io.dalvinia.core.InitializationStatus;
import io.dalvinia.core.model.Message;

public interface ServiceListener {

    void onInitializationStatusChanged(InitializationStatus status);

    void onConversationIdChanged(String conversationId);

    void onMessageReceived(Message message);

}
