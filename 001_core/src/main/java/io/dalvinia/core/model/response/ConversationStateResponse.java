package io.dalvinia.core.model.response;

import io.dalvinia.core.model.ConversationState;

import java.util.Map;

/**
 * Holds the state of the conversation
 */
public class ConversationStateResponse extends ApiResponse<ConversationState> {

    /**
     * Kept beside the body and set after construction; 0 until setCount is called.
     */
    private int count = 0;

    public ConversationStateResponse(int statusCode, Map<String, String> headers, ConversationState body) {
        super(statusCode, headers, body);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
