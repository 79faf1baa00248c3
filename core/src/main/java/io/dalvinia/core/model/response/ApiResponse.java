package io.dalvinia.core.model.response;

import java.util.Map;

/**
 * A Generic ApiResponse holding the status code, headers and body
 */
public abstract class ApiResponse<T> {

    /**
     * Holds the HTTP Status Code from the server
     */
    private final int statusCode;

    /**
     * Holds any headers that were returned from the server
     */
    private final Map<String, String> headers;

    /**
     * The body of the Response
     */
    private final T body;

    /**
     * headers is stored as given, without a copy, and is not exposed.
     */
    public ApiResponse(final int statusCode, final Map<String, String> headers, final T body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public T getBody() {
        return body;
    }

    /**
     * Only 2xx codes count as success; 3xx is treated as failure.
     */
    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }
}
