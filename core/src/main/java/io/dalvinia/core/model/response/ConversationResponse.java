package io.dalvinia.core.model.response;

import io.dalvinia.core.model.Conversation;

import java.util.Map;

/**
 * Represents the response from the server with a single conversation
 */
public class ConversationResponse extends ApiResponse<Conversation> {

    /**
     * Passes all three values straight to ApiResponse.
     */
    public ConversationResponse(int statusCode, Map<String, String> headers, Conversation body) {
        super(statusCode, headers, body);
    }
}
