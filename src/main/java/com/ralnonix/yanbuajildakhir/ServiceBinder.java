/*
 * Wraps a service object in a Binder so that a local client gets the object back through
 * getService.
 */
package com.ralnonix.yanbuajildakhir;

import android.os.Binder;

/**
 * Hands a bound client the service itself (clients in the same process).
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
