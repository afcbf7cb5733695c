package com.lorlavik.roro;

import android.os.Binder;

/**
 * The binder a service returns from onBind. A bound client gets the service through it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
