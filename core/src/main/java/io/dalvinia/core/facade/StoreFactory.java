package io.dalvinia.core.facade;

import android.content.Context;

import io.dalvinia.core.facade.impl.GsonMarshaller;

/**
 *
 * Used by the SDK to create a Facade for local data access
 *
 */
public final class StoreFactory {

    /**
     * Creates a new Facade used for reading and writing local data.
     */
    public static Facade create(Context context) {
        // The plain Gson marshaller is used here, so local data has no ExcludeFromJson exclusion,
        // unlike the API client's marshaller.
        Facade.Serializer serializer = new GsonMarshaller();
        // The returned Facade has no storage name yet, so the caller must call setStorageName
        // before any read or write.
        return new Facade(context,serializer);
    }
}
