package io.dalvinia.core.model.response;

import io.dalvinia.core.model.Event;

import java.util.Map;

/**
 * Represents the ApiResponse object with an ApiError body
 */
public class TrackEventResponse extends ApiResponse<Event> {

    /**
     * Used when the server reports an error through a skterror body.
     */
    public TrackEventResponse(int statusCode, Map<String, String> headers, Event body) {
        // The service treats a null body as success without an error.
        super(statusCode, headers, body);
    }
}
