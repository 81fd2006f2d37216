/*
 * Wraps a service instance so that a client bound in the same process can cast the IBinder back
 * and call the service directly.
 */
package com.renrorel.suaraayamhutanpikatan;

import android.os.Binder;

/**
 * Binder that hands the bound service itself to a client in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
