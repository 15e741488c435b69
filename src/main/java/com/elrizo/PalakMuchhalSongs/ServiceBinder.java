package com.elrizo.PalakMuchhalSongs;

import android.os.Binder;

/**
 * Binder of a local service: it hands the service back to the client that bound to it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * The object itself, so only a client in the same process can use it.
     */
    public T getService() {
        return service;
    }
}
