package io.dalvinia.core.model.response;

import io.dalvinia.core.model.Message;

import java.util.Map;

/**
 * Response wrapper whose body is a single decoded Message, as returned after sending a message.
 */
public class MessageResponse extends BaseResponse<Message> {

    public MessageResponse(int statusCode, Map<String,String> headers, Message body) {
        super(statusCode, headers, body);
    }

}
