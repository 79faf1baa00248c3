package io.dalvinia.core.facade;

import io.dalvinia.core.model.ApiError;
import io.dalvinia.core.model.AppConfig;
import io.dalvinia.core.model.AppUser;
import io.dalvinia.core.model.Conversation;
import io.dalvinia.core.model.ConversationList;
import io.dalvinia.core.model.ConversationState;
import io.dalvinia.core.model.Message;
import io.dalvinia.core.model.response.ApiErrorResponse;
import io.dalvinia.core.model.response.AppConfigResponse;
import io.dalvinia.core.model.response.ConversationListResponse;
import io.dalvinia.core.model.response.ConversationResponse;
import io.dalvinia.core.model.response.ConversationStateResponse;
import io.dalvinia.core.model.response.MessageResponse;
import io.dalvinia.core.utils.DeviceInfo;
import io.dalvinia.core.utils.SdkInfo;
import io.dalvinia.core.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public final class ApiClient {
    private final JsonCodec codec;
    /**
     * Sent as the app-token header on every request; it stays null until setAppToken is called.
     */
    private String appToken;
    /**
     * Stays null until setHost is called, and each request URL is built from it.
     */
    private String baseUrl;
    private final HttpTransport transport;
    /**
     * Built once in the constructor from SDK and device details, then reused on every request.
     */
    private String userAgent;

    public interface HttpCallback {
        void onResponse(int statusCode, Map<String, String> headers, String body);
    }

    public interface HttpTransport {
        void get(String url, Map<String, String> headers, Map<String, Object> params, HttpCallback callback);

        void post(String url, Map<String, String> headers, Object body, HttpCallback callback);

        void put(String url, Map<String, String> headers, Object body, HttpCallback callback);
    }

    public interface JsonCodec {
        <T> T deserialize(String json, Class<T> type);

        String serialize(Object object);
    }

    ApiClient(JsonCodec codec, HttpTransport transport) {
        this.codec = codec;
        this.transport = transport;
        this.userAgent = buildUserAgent();
    }

    public String getAppToken() {
        return this.appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public void setHost(String host) {
        this.baseUrl = String.format("https://%s/api", host);
    }

    public void requestAppBoot(String profileId, Map<String, String> deviceProperties, String pushDeviceToken, ResponseCallback<AppConfigResponse> callback) {
        Map<String, Object> data = new HashMap<>();
        data.put("deviceId", profileId);
        data.put("deviceInfo", deviceProperties);
        // The key is left out entirely when there is no push token, rather than sent as null.
        if (pushDeviceToken != null) {
            data.put("pushNotificationDeviceToken", pushDeviceToken);
        }
        // A failed request arrives here as status 408 with a null body, and deserialize then gives
        // null.
        post(this.baseUrl + "/appboot", data, new HttpCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String rawJson) {
                if (callback != null) {
                    callback.onResult(new AppConfigResponse(statusCode, headers, ApiClient.this.codec.deserialize(rawJson, AppConfig.class)));
                }
            }
        });
    }

    public void createConversation(String profileId, ResponseCallback<ConversationResponse> callback) {
        Map<String, Object> data = new HashMap<>();
        data.put("appUserId", profileId);
        post(this.baseUrl + "/conversations", data, new HttpCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String rawJson) {
                if (callback != null) {
                    callback.onResult(new ConversationResponse(statusCode, headers, ApiClient.this.codec.deserialize(rawJson, Conversation.class)));
                }
            }
        });
    }

    public void postEvent(String name) {
        Map<String, Object> data = new HashMap<>();
        data.put("name", name);
        // No callback is passed, so the response is dropped.
        put(this.baseUrl + "/event", data, null);
    }

    public String avatarUrl(String profileId) {
        // Empty or null ids give null here instead of a URL containing an empty segment.
        if (StringUtils.isEmpty(profileId)) {
            return null;
        }
        return this.baseUrl + String.format("/users/%s/avatar", profileId);
    }

    public void fetchConversations(String profileId, ResponseCallback<ConversationListResponse> callback) {
        Map<String, Object> data = new HashMap<>();
        data.put("appUserId", profileId);
        get(this.baseUrl + "/conversations", data, new HttpCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String rawJson) {
                if (callback != null) {
                    ConversationListResponse response = new ConversationListResponse(statusCode, headers, ApiClient.this.codec.deserialize(rawJson, ConversationList.class));
                    // The Poll-Interval header value is stored as the response count; it is 0 when
                    // the header is missing or invalid.
                    response.setCount(ApiClient.this.parsePollInterval(headers));
                    callback.onResult(response);
                }
            }
        });
    }

    public void sendUserEvent(String profileId, String eventName, AppUser appUser, ResponseCallback<ApiErrorResponse> callback) {
        Map<String, Object> data = new HashMap<>();
        data.put("name", eventName);
        data.put("user", appUser);
        post(this.baseUrl + String.format("/appusers/%s/event", profileId), data, new HttpCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String rawJson) {
                if (callback != null) {
                    ApiErrorResponse response = new ApiErrorResponse(statusCode, headers, ApiClient.this.codec.deserialize(rawJson, ApiError.class));
                    callback.onResult(response);
                }
            }
        });
    }

    public void sendMessage(Conversation conversation, Message message, ResponseCallback<MessageResponse> callback) {
        Map<String, Object> data = new HashMap<>();
        data.put("authorId", message.getAuthorId());
        data.put("text", message.getText());
        post(this.baseUrl + String.format("/conversations/%s/messages", conversation.getId()), data, new HttpCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String rawJson) {
                if (callback != null) {
                    MessageResponse response = new MessageResponse(statusCode, headers, ApiClient.this.codec.deserialize(rawJson, Message.class));
                    callback.onResult(response);
                }
            }
        });
    }

    public void updateAppUser(String appUserId, AppUser appUser, ResponseCallback<ConversationStateResponse> callback) {
        // The AppUser object itself is the body, so its ExcludeFromJson fields are not sent.
        put(this.baseUrl + String.format("/appusers/%s", appUserId), appUser, new HttpCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String rawJson) {
                if (callback != null) {
                    ConversationStateResponse response = new ConversationStateResponse(statusCode, headers, ApiClient.this.codec.deserialize(rawJson, ConversationState.class));
                    response.setCount(ApiClient.this.parsePollInterval(headers));
                    callback.onResult(response);
                }
            }
        });
    }

    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", this.userAgent);
        // A null token is still put in the map and passed on to the request builder.
        headers.put("app-token", getAppToken());
        return headers;
    }

    /**
     * Reads the "Poll-Interval" header; 0 when it is missing or not a number.
     */
    protected int parsePollInterval(Map<String, String> headers) {
        String headerValue;
        int pollInterval = 0;
        // The assignment inside the condition runs only when headers is non-null.
        if (headers != null && !StringUtils.isEmpty(headerValue = headers.get("Poll-Interval"))) {
            try {
                // A malformed value such as "5s" is ignored and leaves the interval at 0.
                pollInterval = Integer.parseInt(headerValue);
            } catch (NumberFormatException e) {
            }
        }
        return pollInterval;
    }

    private void get(String path, Map<String, Object> params, HttpCallback callback) {
        this.transport.get(path, getHeaders(), params, callback);
    }

    private void post(String path, Object data, HttpCallback callback) {
        this.transport.post(path, getHeaders(), data, callback);
    }

    private void put(String path, Object data, HttpCallback callback) {
        this.transport.put(path, getHeaders(), data, callback);
    }

    private String buildUserAgent() {
        return String.format("DalviNia/%s (%s %s; %s %s)", SdkInfo.getVersion(),
                DeviceInfo.getOsName(), DeviceInfo.getOsVersion(), DeviceInfo.getDeviceManufacturer(),
                DeviceInfo.getDeviceModel());
    }
}
