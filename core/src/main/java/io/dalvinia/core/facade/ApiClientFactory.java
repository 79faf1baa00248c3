/*
 * Assembles an ApiClient by building the codec first and handing that same instance to both the
 * transport and the client.
 */
package io.dalvinia.core.facade;

import io.dalvinia.core.facade.impl.GsonJsonCodec;
import io.dalvinia.core.facade.impl.OkHttpTransport;

public final class ApiClientFactory {
    public static ApiClient createApiClient() {
        ApiClient.ApiCodec codec = createCodec();
        // The transport takes the codec as an argument, so it must be created after it.
        ApiClient.HttpTransport transport = createTransport(codec);
        return new ApiClient(codec, transport);
    }

    public static ApiClient.ApiCodec createCodec() {
        return new GsonJsonCodec();
    }

    public static ApiClient.HttpTransport createTransport(ApiClient.ApiCodec codec) {
        return new OkHttpTransport(codec);
    }
}
