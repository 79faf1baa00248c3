package io.dalvinia.core.model.response;

import io.dalvinia.core.model.Message;

import java.util.Map;

/**
 * Represents the ApiResponse object with a Message response
 */
public class MessageResponse extends ApiResponse<Message> {

    /**
     * Body may be null.
     */
    public MessageResponse(int statusCode, Map<String, String> headers, Message body) {
        super(statusCode, headers, body);
    }
}
