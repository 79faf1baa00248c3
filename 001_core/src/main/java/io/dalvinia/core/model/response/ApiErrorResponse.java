package io.dalvinia.core.model.response;

import io.dalvinia.core.model.ApiError;

import java.util.Map;

/**
 * Represents the ApiResponse object with an ApiError body
 */
public class ApiErrorResponse extends ApiResponse<ApiError> {

    /**
     * Used when the server reports an error through a skterror body.
     */
    public ApiErrorResponse(int statusCode, Map<String, String> headers, ApiError body) {
        super(statusCode, headers, body);
    }
}
