package io.dalvinia.core.facade;

import io.dalvinia.core.model.response.ApiResponse;

/**
 * T is bound to ApiResponse, so every result carries a status code and headers.
 */
public interface ResponseCallback<T extends ApiResponse> {
    /**
     * Callback executed upon the completion of a request.
     */
    public void onResult(T response);
}
