package io.dalvinia.core.service;

import android.os.Binder;

/**
 *
 * An implementation of Binder that wraps a created DalviNiaService instance.
 *
 */
public class DalviNiaBinder extends Binder {

    private final DalviNiaService service;

    /**
     * Lets in-process clients get the service instance directly after binding.
     */
    public DalviNiaBinder(DalviNiaService service){
        this.service = service;
    }

    /**
     * Returns the same instance on every call; the binder keeps no other state.
     */
    public DalviNiaService getService(){
        return service;
    }
}
