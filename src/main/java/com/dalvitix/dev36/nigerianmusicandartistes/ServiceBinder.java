package com.dalvitix.dev36.nigerianmusicandartistes;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service (AudioService, AudioCacheService). The client
 * takes the service itself from serviceRef; the weak reference keeps a binder held by the system
 * from keeping the service object alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
