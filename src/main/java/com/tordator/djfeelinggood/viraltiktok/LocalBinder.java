package com.tordator.djfeelinggood.viraltiktok;

import android.os.Binder;

/**
 * Binder handing a service of this process to its local clients.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
