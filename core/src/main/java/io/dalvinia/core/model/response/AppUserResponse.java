package io.dalvinia.core.model.response;

import io.dalvinia.core.model.AppUserData;

import java.util.Map;

/**
 * Holds the state of the conversation
 */
public class AppUserResponse extends ApiResponse<AppUserData> {

    /**
     * Kept beside the body and set after construction; 0 until setCount is called.
     */
    private int count = 0;

    public AppUserResponse(int statusCode, Map<String, String> headers, AppUserData body) {
        super(statusCode, headers, body);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
