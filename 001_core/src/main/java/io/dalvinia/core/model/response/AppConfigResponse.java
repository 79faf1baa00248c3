package io.dalvinia.core.model.response;

import io.dalvinia.core.model.AppConfig;

import java.util.Map;

/**
 * Represents the ApiResponse when fetching the AppConfig from the server
 */
public class AppConfigResponse extends ApiResponse<AppConfig> {

    /**
     * Body is the config decoded from the server, or null.
     */
    public AppConfigResponse(int statusCode, Map<String, String> headers, AppConfig body) {
        super(statusCode, headers, body);
    }
}
