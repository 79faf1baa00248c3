package io.dalvinia.core.model.response;

import io.dalvinia.core.model.AppBoot;

import java.util.Map;

/**
 * Represents the ApiResponse when fetching the AppConfig from the server
 */
public class AppBootResponse extends ApiResponse<AppBoot> {

    /**
     * Body is the config decoded from the server, or null.
     */
    public AppBootResponse(int statusCode, Map<String, String> headers, AppBoot body) {
        // Adds nothing to ApiResponse beyond fixing the body type to AppBoot.
        super(statusCode, headers, body);
    }
}
