package com.torvalin.lagubetrandpeto;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder that hands a bound client a reference to the service itself.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
