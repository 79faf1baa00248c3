package io.dalvinia.core.monitor;

import android.os.Handler;
import android.util.Log;

import io.dalvinia.core.facade.ApiClient;
import io.dalvinia.core.model.Message;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Monitors a conversation via Faye and notifies the caller
 * every time a new Message has been received
 */
public class ConversationMonitor implements com.saulpower.fayeclient.b.a {

    private boolean connected;

    private final String appToken;
    private final String appUserId;
    private final String conversationId;
    private final MessageDelegate delegate;
    private final com.saulpower.fayeclient.b fayeClient;
    private final ApiClient.JsonCodec listener;

    /**
     * Constructs a ConversationMonitor
     * @param listener The {@link ApiClient.JsonCodec} listener that exposes the wrapper json functions
     * @param appToken The Application assigned token
     * @param appUserId The AppUser id
     * @param conversationId The conversation to monitor
     * @param host The host to connect to
     * @param delegate The delegate that will get all new messages
     */
    ConversationMonitor(final ApiClient.JsonCodec listener,
                        final String appToken,
                        final String appUserId,
                        final String conversationId,
                        final String host,
                        final MessageDelegate delegate) {

        this.listener = listener;
        this.appToken = appToken;
        this.appUserId = appUserId;
        this.conversationId = conversationId;
        this.delegate = delegate;

        // Path is the channel for this one conversation; host is used as given, only prefixed with
        // wss and suffixed with /faye.
        final String path = String.format("/conversations/%s", conversationId);
        final String fullUrl = String.format("wss://%s/faye", host);

        // new Handler() binds to the constructing thread's Looper, so the constructor must run on
        // a thread that has one.
        this.fayeClient = new com.saulpower.fayeclient.b(
                new Handler(), URI.create(fullUrl), path);

        // Registers this monitor for connection and message callbacks before any connect is
        // attempted.
        this.fayeClient.a(this);
    }

    /**
     * Connection callback; sets the flag that disconnect and resume check.
     */
    @Override
    public void a() {
        this.connected = true;
    }

    /**
     * Disconnect callback; allows resume to connect again.
     */
    @Override
    public void b() {
        this.connected = false;
    }

    /**
     * Callback with a string is ignored.
     */
    @Override
    public void a(final String s) {
    }

    @Override
    public void a(final JSONObject jsonObject) {

        // Each incoming JSON object is decoded as one Message and handed to the delegate.
        final Message message = listener.deserialize(jsonObject.toString(), Message.class);
        if (this.delegate != null) {
            this.delegate.onMessage(message);
        }
    }

    /**
     * Returns whether or not the {@link ConversationMonitor} is connected
     * @return a boolean that is true if the connection is alive
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Provides a way for the ConversationMonitor to disconnect the Faye connection
     */
    public void disconnect() {
        // Does nothing when not connected; the flag is cleared here too, before the callback
        // fires.
        if(connected) {
            this.fayeClient.a();
            this.connected = false;
        }
    }

    /**
     * Provided a way for the ConversationMonitor to reconnect to the Faye client
     */
    public void resume() {
        // Only acts while disconnected. connected is set by a later callback, so two quick calls
        // can both connect.
        if(!connected) {
            JSONObject json = new JSONObject();
            try {
                json.put("appToken", this.appToken);
                json.put("appUserId", this.appUserId);
                json.put("conversationId", this.conversationId);
            } catch (JSONException e) {
                Log.e("ConversationMonitor", "Error while resuming the ConversationMonitor", e);
            }

            this.fayeClient.a(json);
        }
    }

    /**
     * Defines the required implements when receiving a new message from the {@link ConversationMonitor}
     */
    public interface MessageDelegate {

        /**
         * Fired when a new Message is received
         * @param message A message object from the server
         */
        void onMessage(Message message);
    }
}
