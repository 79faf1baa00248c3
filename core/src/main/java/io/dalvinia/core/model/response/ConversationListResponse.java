package io.dalvinia.core.model.response;

import io.dalvinia.core.model.ConversationList;

import java.util.Map;

/**
 * Represents the Response Object when fetching a list of conversations
 */
public class ConversationListResponse extends ApiResponse<ConversationList> {

    /**
     * Set after construction; 0 until setPollInterval is called.
     */
    private int pollInterval;

    public ConversationListResponse(int statusCode, Map<String, String> headers, ConversationList body) {
        super(statusCode, headers, body);
    }

    public int getPollInterval() {
        return pollInterval;
    }

    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }
}
