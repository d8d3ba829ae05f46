/*
 * Holds the service through a weak reference, so the binder does not keep it from being collected,
 * and get() may return null.
 */
package com.lormelin.rayvannynewsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: it gives them the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
