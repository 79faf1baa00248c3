/*
 * Joins the /conversations/<id> channel on the given host's faye websocket endpoint and turns each
 * JSON payload into a Message through the codec. resume() sends an auth object with the app token,
 * app user id, conversation id and optional JWT. After that the connected flag changes only
 * through the listener callbacks, while disconnect() and close() clear it themselves.
 */
package io.dalvinia.core.monitor;

import android.os.Handler;
import android.util.Log;

import com.saulpower.fayeclient.FayeClient;

import io.dalvinia.core.facade.ApiClient;
import io.dalvinia.core.model.Message;
import io.dalvinia.core.utils.StringUtils;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes to one conversation's channel over a websocket and hands each decoded message to the
 * delegate. The connected flag mirrors the client's connect and disconnect callbacks.
 */
public class ConversationMonitor implements FayeClient.FayeListener {

    private final ApiClient.ApiCodec parser;

    private final String appToken;
    private final String appUserId;
    private final String conversationId;
    private final String jwt;

    private final FayeClient fayeClient;
    private final Delegate delegate;

    private boolean connected;

    ConversationMonitor(ApiClient.ApiCodec parser, String appToken, String appUserId, String conversationId, String jwt, String host, Delegate delegate)
    {
        this.parser = parser;

        this.appToken = appToken;
        this.appUserId = appUserId;
        this.conversationId = conversationId;
        this.jwt = jwt;

        this.delegate = delegate;

        String channel = String.format("/conversations/%s", conversationId);
        String url = String.format("wss://%s/faye", host);

        // new Handler() binds to the Looper of the thread running the constructor, which must have
        // one.
        this.fayeClient = new FayeClient(new Handler(), URI.create(url), channel, jwt);
        this.fayeClient.setFayeListener(this);
    }

    // Connected to the server
    @Override
    public void connectedToServer() {
        connected = true;
    }

    // Disconnected from the server
    @Override
    public void disconnectedFromServer() {
        connected = false;
    }

    /**
     * Payloads the client cannot parse are ignored.
     */
    @Override
    public void unreadableMessageReceived(String text) {
        // no-op
    }

    @Override
    public void messageReceived(JSONObject object) {
        // The JSONObject is turned back into a string so the shared codec can decode it; with a
        // null delegate the message is dropped.
        Message message = parser.decode(object.toString(), Message.class);
        if (delegate != null) delegate.onMessageReceived(message);
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        if (connected) {
            fayeClient.disconnectFromServer();
            connected = false;
        }
    }

    /**
     * Unlike disconnect(), this calls closeWebSocketConnection() on the client; both clear the
     * flag only when currently connected.
     */
    public void close() {
        if (connected) {
            fayeClient.closeWebSocketConnection();
            connected = false;
        }
    }

    public void resume() {
        // Does nothing while connected; otherwise connected stays false until connectedToServer()
        // is called back.
        if (!connected) {
            JSONObject auth = new JSONObject();

            try {
                auth.put("appToken", appToken);
                auth.put("appUserId", appUserId);
                auth.put("conversationId", conversationId);
                // The jwt key is sent only when a non-empty token was supplied.
                if (!StringUtils.isEmpty(jwt)) {
                    auth.put("jwt", jwt);
                }
            } catch (JSONException e) {
                // A JSON failure is only logged; connectToServer still runs with whatever fields
                // were added before it.
                Log.e("ConversationMonitor", "Error while resuming the ConversationMonitor", e);
            }

            fayeClient.connectToServer(auth);
        }
    }

    public interface Delegate {

        void onMessageReceived(Message message);

    }

}
