package io.dalvinia.core.facade;

import io.dalvinia.core.facade.impl.ExclusionGsonMarshaller;
import io.dalvinia.core.facade.impl.OkHttpTransport;

/**
 *
 * Used internally by the SDK to create a Client for proxying API calls
 *
 */
public final class ClientFactory {

    /**
     * Creates a new Client for performing HTTP requests
     * @return client
     */
    public static ApiClient getApiClient() {
        // One marshaller instance is shared by the client and its transport, so request bodies and
        // parsed responses use the same Gson rules.
        ApiClient.ApiCodec codec = getApiCodec();
        ApiClient.HttpTransport transport = newTransport(codec);
        return new ApiClient(codec, transport);
    }

    /**
     * Fields annotated with ExcludeFromJson are left out of outgoing JSON; deserialization still
     * reads them.
     */
    public static ApiClient.ApiCodec getApiCodec(){
        return new ExclusionGsonMarshaller();
    }

    /**
     * Its Handler is created on the calling thread, so this must run on a thread with a Looper;
     * callbacks are delivered on that thread.
     */
    public static ApiClient.HttpTransport newTransport(ApiClient.ApiCodec codec){
        return new OkHttpTransport(codec);
    }
}
