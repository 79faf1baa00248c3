package io.dalvinia.core.facade;

import android.content.Context;

import io.dalvinia.core.facade.impl.DefaultGsonMarshaller;

public final class PersistenceFactory {
    /**
     * <p>Create a new persistence instance for the given context.</p>
     */
    public static Persistence create(Context context) {
        // Persistence uses plain Gson, so fields marked ExcludeFromJson are still written to the
        // device.
        DefaultGsonMarshaller marshaller = new DefaultGsonMarshaller();
        return new Persistence(context, marshaller);
    }
}
