/*
 * Wraps a set of REST endpoints behind typed methods. Each request method builds a parameter map
 * or body and a URL under the base URL set by setHost. It then hands them to the HttpTransport
 * through postJson, putJson or postForm, which attach the headers from buildHeaders. The transport
 * reports back through a RawCallback, and the anonymous callbacks decode the response text with
 * the ApiCodec into a model class. They wrap it with the status code and headers in a response
 * object for the caller's ResponseCallback. Tokens and the user id are read when each request is
 * built, so setting them affects only later requests.
 */
package io.dalvinia.core.facade;

import io.dalvinia.core.model.AppBoot;
import io.dalvinia.core.model.AppUser;
import io.dalvinia.core.model.AppUserData;
import io.dalvinia.core.model.Conversation;
import io.dalvinia.core.model.ConversationList;
import io.dalvinia.core.model.Event;
import io.dalvinia.core.model.Message;
import io.dalvinia.core.model.response.AppBootResponse;
import io.dalvinia.core.model.response.AppUserResponse;
import io.dalvinia.core.model.response.ConversationListResponse;
import io.dalvinia.core.model.response.ConversationResponse;
import io.dalvinia.core.model.response.MessageResponse;
import io.dalvinia.core.model.response.TrackEventResponse;
import io.dalvinia.core.utils.DeviceUtils;
import io.dalvinia.core.utils.SdkVersion;
import io.dalvinia.core.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * ApiClient performs HTTP transports on ``HttpTransport`` and maps responses to API models
 * through ``ApiCodec``.
 *
 */
public final class ApiClient {

    /**
     * Used here only to decode response text; request bodies are encoded by the transport, not by
     * this class.
     */
    private final ApiCodec codec;
    private final HttpTransport transport;
    private String appToken;
    private String authToken;
    /**
     * Set only by setHost, and every request URL is this value plus a path, so setHost must be
     * called before any request.
     */
    private String baseUrl;
    private String userAgent;
    private String userId;

    ApiClient(ApiCodec codec, HttpTransport transport) {
        this.codec = codec;
        this.transport = transport;
        // The user agent is built once here and reused in the headers of every request.
        userAgent = buildUserAgent();
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setHost(String host) {
        this.baseUrl = String.format("https://%s/api", host);
    }

    /**
     * Posts the device id and info as JSON to /appboot. The stored user id is included only when
     * non-empty and the push token only when non-null, so an empty token is still sent. With a
     * null callback the request is still made but the response is dropped.
     */
    public void postAppBoot(String deviceId, Map<String, String> deviceInfo, String token,
                            final ResponseCallback<AppBootResponse> callback) {
        Map<String, Object> params = new HashMap<>();
        String userId = getUserId();

        params.put("deviceId", deviceId);
        params.put("deviceInfo", deviceInfo);

        if (!StringUtils.isEmpty(userId)) {
            params.put("userId", userId);
        }

        if (token != null) {
            params.put("pushNotificationDeviceToken", token);
        }

        postJson(this.baseUrl + "/appboot", params, new RawCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String responseText) {
                if (callback != null) {
                    callback.onResult(new AppBootResponse(statusCode, headers, codec.decode(responseText, AppBoot.class)));
                }
            }
        });
    }

    /**
     * Posts the app user id as JSON to /conversations and decodes the reply as a Conversation.
     */
    public void createConversation(String appUserId, final ResponseCallback<ConversationResponse> callback) {
        Map<String, Object> params = new HashMap<>();

        params.put("appUserId", appUserId);
        postJson(this.baseUrl + "/conversations", params, new RawCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String responseText) {
                if (callback != null) {
                    callback.onResult(new ConversationResponse(statusCode, headers,
                            codec.decode(responseText, Conversation.class)));
                }
            }
        });
    }

    /**
     * Sends the event name as a JSON PUT to /event and passes no callback, so the caller gets no
     * result.
     */
    public void trackEvent(String name) {
        Map<String, Object> params = new HashMap<>();

        params.put("name", name);
        putJson(this.baseUrl + "/event", params, null);
    }

    /**
     * Returns null when StringUtils.isEmpty reports the id empty; for id abc it returns the base
     * URL followed by /users/abc/avatar.
     */
    public String getAvatarUrl(String appUserId) {
        return !StringUtils.isEmpty(appUserId) ? this.baseUrl + String.format("/users/%s/avatar", appUserId) : null;
    }

    /**
     * Hits the same URL as createConversation, but through postForm, which hands the app user id
     * to the transport as a query parameter instead of a JSON body; the reply is decoded as a
     * ConversationList.
     */
    public void fetchConversations(String appUserId, final ResponseCallback<ConversationListResponse> callback) {
        Map<String, Object> params = new HashMap<>();

        params.put("appUserId", appUserId);
        postForm(this.baseUrl + "/conversations", params, new RawCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String responseText) {
                if (callback != null) {
                    ConversationListResponse response = new ConversationListResponse(statusCode, headers,
                            codec.decode(responseText, ConversationList.class));

                    // Copies the server's Poll-Interval header into the response, falling back to
                    // 0 as parsePollInterval does.
                    response.setPollInterval(parsePollInterval(headers));
                    callback.onResult(response);
                }
            }
        });
    }

    /**
     * Posts the event name and the AppUser object under the key user as JSON to
     * /appusers/{appUserId}/event, and decodes the reply as an Event.
     */
    public void trackUserEvent(String appUserId, String eventName, AppUser user,
                               final ResponseCallback<TrackEventResponse> callback) {
        Map<String, Object> params = new HashMap<>();

        params.put("name", eventName);
        params.put("user", user);
        postJson(this.baseUrl + String.format("/appusers/%s/event", appUserId), params, new RawCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String responseText) {
                if (callback != null) {
                    TrackEventResponse response = new TrackEventResponse(statusCode, headers,
                            codec.decode(responseText, Event.class));

                    callback.onResult(response);
                }
            }
        });
    }

    /**
     * The author id and text form the JSON body, and the path comes from the conversation's id, so
     * for id c1 the request goes to /conversations/c1/messages under the base URL.
     */
    public void sendMessage(Conversation conversation, Message message,
                            final ResponseCallback<MessageResponse> callback) {
        Map<String, Object> params = new HashMap<>();

        params.put("authorId", message.getAuthorId());
        params.put("text", message.getText());
        postJson(this.baseUrl + String.format("/conversations/%s/messages", conversation.getId()), params,
                new RawCallback() {
                    @Override
                    public void onResponse(int statusCode, Map<String, String> headers, String responseText) {
                        if (callback != null) {
                            callback.onResult(new MessageResponse(statusCode, headers,
                                    codec.decode(responseText, Message.class)));
                        }
                    }
                });
    }

    /**
     * Unlike the other JSON calls, the AppUser itself is the body rather than a parameter map; the
     * reply is decoded as AppUserData and carries the Poll-Interval value like fetchConversations.
     */
    public void updateAppUser(String appUserId, AppUser appUser, final ResponseCallback<AppUserResponse> callback) {
        putJson(this.baseUrl + String.format("/appusers/%s", appUserId), appUser, new RawCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String responseText) {
                if (callback != null) {
                    AppUserResponse response = new AppUserResponse(statusCode,
                            headers, codec.decode(responseText, AppUserData.class));

                    response.setPollInterval(parsePollInterval(headers));
                    callback.onResult(response);
                }
            }
        });
    }

    /**
     * Built afresh for each request, so token changes apply to the next call. The app-token header
     * is always put, even when the token is null, while Authorization is added only for a
     * non-empty auth token, as Bearer followed by the token.
     */
    protected Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<>();
        String authToken = getAuthToken();

        headers.put("User-Agent", userAgent);
        headers.put("app-token", getAppToken());

        if (!StringUtils.isEmpty(authToken)) {
            headers.put("Authorization", "Bearer " + authToken);
        }

        return headers;
    }

    /**
     * Returns 0 when headers are null, the header is missing or empty, or its text is not an int:
     * a value of 30 gives 30, while 30s gives 0.
     */
    protected int parsePollInterval(Map<String, String> headers) {
        int result = 0;
        if (headers != null) {
            String header = headers.get("Poll-Interval");

            if (!StringUtils.isEmpty(header)) {
                try {
                    result = Integer.parseInt(header);
                } catch (NumberFormatException ignore) {
                }
            }

        }

        return result;
    }

    /**
     * Receives the raw status, headers and body text of a finished request; each request method
     * adapts it to a typed ResponseCallback.
     */
    public interface RawCallback {
        void onResponse(int statusCode, Map<String, String> headers, String responseText);
    }

    /**
     * These three helpers each attach freshly built headers and delegate to the transport, which
     * does the actual I/O.
     */
    private void postForm(String path, Map<String, Object> params, RawCallback callback) {
        this.transport.postFormWithQuery(path, buildHeaders(), params, callback);
    }

    private void postJson(String path, Object params, RawCallback callback) {
        this.transport.postJsonBody(path, buildHeaders(), params, callback);
    }

    private void putJson(String path, Object params, RawCallback callback) {
        this.transport.putJsonBody(path, buildHeaders(), params, callback);
    }

    /**
     * With version 1.0 on a Google Pixel running Android 10 this gives "DalviNia/1.0 (Google
     * Pixel; Android 10)", depending on what DeviceUtils returns.
     */
    private String buildUserAgent() {
        return String.format("DalviNia/%s (%s %s; %s %s)", SdkVersion.getVersion(),
                DeviceUtils.getManufacturer(), DeviceUtils.getModel(), DeviceUtils.getOs(),
                DeviceUtils.getOsVersion());
    }


    /**
     * Decodes response text into a requested class; encode is declared here but not called by this
     * class.
     */
    public interface ApiCodec {
        <T> T decode(String value, Class<T> type);

        String encode(Object value);
    }

    /**
     * Performs the HTTP calls; each method takes the full URL, the headers and a body or parameter
     * map, and reports through a RawCallback.
     */
    public interface HttpTransport {
        void putJsonBody(String url, Map<String, String> headers, Object obj, RawCallback callback);

        void postFormWithQuery(String url, Map<String, String> headers, Map<String, Object> params,
                               RawCallback callback);

        void postJsonBody(String url, Map<String, String> headers, Object obj, RawCallback callback);
    }
}
