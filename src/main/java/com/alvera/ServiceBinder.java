/*
 * Holds the service through a weak reference, so the binder does not keep it alive; get() can
 * return null.
 */
package com.alvera;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that AudioService and AudioCacheService return: it hands the bound service to the activity. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
