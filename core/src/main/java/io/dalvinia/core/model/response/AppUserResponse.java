package io.dalvinia.core.model.response;

import io.dalvinia.core.model.AppUserData;

import java.util.Map;

/**
 * Holds the state of the conversation
 */
public class AppUserResponse extends ApiResponse<AppUserData> {

    /**
     * Kept beside the body and set after construction; 0 until setPollInterval is called.
     */
    private int pollInterval = 0;

    public AppUserResponse(int statusCode, Map<String, String> headers, AppUserData body) {
        super(statusCode, headers, body);
    }

    public int getPollInterval() {
        return pollInterval;
    }

    /**
     * The service treats only values above 0 as a new app token retry delay, in seconds.
     */
    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }
}
