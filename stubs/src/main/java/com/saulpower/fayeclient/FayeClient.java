/*
 * Stand-in for the Faye client library that the conversation monitor was built against, which
 * can't be had here: a small Bayeux client over WebSocket (OkHttp's okhttp-ws). It handshakes,
 * subscribes to the one channel it was built with, keeps a connect loop open and disconnects,
 * sending the JSON given to connectToServer(JSONObject) as every message's ext. The listener is
 * called on the given Handler.
 */
package com.saulpower.fayeclient;

import android.os.Handler;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

public class FayeClient {

    /**
     * Told, on the client's Handler, of the connection and of each message on the channel.
     */
    public interface FayeListener {
        /** Connected and subscribed. */
        void connectedToServer();

        /** Disconnected. */
        void disconnectedFromServer();

        void unreadableMessageReceived(String text);

        /** The data of a message published on the channel. */
        void messageReceived(JSONObject data);
    }

    private final Handler handler;
    private final URI uri;
    private final String channel;
    private final String jwt;
    private final OkHttpClient client = new OkHttpClient();
    /** Sends leave the socket's reader thread, one at a time and in order. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    private FayeListener listener;
    private JSONObject ext;
    private WebSocket socket;
    private String clientId;
    private int nextId;

    public FayeClient(Handler handler, URI uri, String channel, String jwt) {
        this.handler = handler;
        this.uri = uri;
        this.channel = channel;
        this.jwt = jwt;
        this.client.setReadTimeout(0, TimeUnit.MILLISECONDS);
    }

    public void setFayeListener(FayeListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the socket, then handshakes, subscribes and connects; ext goes with each message.
     */
    public void connectToServer(JSONObject ext) {
        this.ext = ext;
        // OkHttp 2 takes the WebSocket's address in its http form.
        Request.Builder request = new Request.Builder().url(uri.toString().replaceFirst("^ws", "http"));
        if (jwt != null && !jwt.isEmpty()) {
            request.header("Authorization", "Bearer " + jwt);
        }

        WebSocketCall.create(client, request.build()).enqueue(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                socket = webSocket;
                try {
                    send(message("/meta/handshake").put("version", "1.0")
                            .put("supportedConnectionTypes", new JSONArray().put("websocket")));
                } catch (JSONException e) {
                    closeWebSocketConnection();
                }
            }

            @Override
            public void onFailure(IOException e, Response response) {
                closed();
            }

            @Override
            public void onMessage(ResponseBody body) throws IOException {
                String text = body.string();
                try {
                    JSONArray messages = text.trim().startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
                    for (int i = 0; i < messages.length(); i++) {
                        receive(messages.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    post(text);
                }
            }

            @Override
            public void onPong(Buffer payload) {
            }

            @Override
            public void onClose(int code, String reason) {
                closed();
            }
        });
    }

    /**
     * Leaves the server, then closes the socket.
     */
    public void disconnectFromServer() {
        if (clientId != null) {
            send(message("/meta/disconnect"));
        }
        closeWebSocketConnection();
    }

    /**
     * Closes the socket without telling the server.
     */
    public void closeWebSocketConnection() {
        final WebSocket webSocket = socket;
        socket = null;
        clientId = null;
        if (webSocket != null) {
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        webSocket.close(1000, "bye");
                    } catch (IOException | IllegalStateException ignored) {
                    }
                }
            });
            closed();
        }
    }

    private void receive(JSONObject message) throws JSONException {
        String name = message.optString("channel");
        boolean successful = message.optBoolean("successful");

        if ("/meta/handshake".equals(name) && successful) {
            clientId = message.getString("clientId");
            send(message("/meta/subscribe").put("subscription", channel));
            send(connect());
        } else if ("/meta/subscribe".equals(name)) {
            if (successful) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.connectedToServer();
                    }
                });
            } else {
                closeWebSocketConnection();
            }
        } else if ("/meta/connect".equals(name) && clientId != null) {
            // The server answers a connect when it times out; the loop goes on with the next.
            send(connect());
        } else if (channel.equals(name) && message.has("data")) {
            final JSONObject data = message.getJSONObject("data");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.messageReceived(data);
                }
            });
        } else if (!successful && name.startsWith("/meta/")) {
            closeWebSocketConnection();
        }
    }

    private JSONObject connect() throws JSONException {
        return message("/meta/connect").put("connectionType", "websocket");
    }

    private JSONObject message(String name) {
        try {
            JSONObject message = new JSONObject().put("channel", name).put("id", String.valueOf(++nextId));
            if (clientId != null) message.put("clientId", clientId);
            if (ext != null) message.put("ext", ext);
            return message;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(final JSONObject message) {
        final WebSocket webSocket = socket;
        if (webSocket == null) return;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    webSocket.sendMessage(RequestBody.create(WebSocket.TEXT, new JSONArray().put(message).toString()));
                } catch (IOException | IllegalStateException e) {
                    closed();
                }
            }
        });
    }

    private void post(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.unreadableMessageReceived(text);
            }
        });
    }

    private void closed() {
        socket = null;
        clientId = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.disconnectedFromServer();
            }
        });
    }
}
