package com.mivorio.dev804224.app974047;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. Only a weak reference is kept, so a binder that outlives its
 * service does not keep the service alive; callers check get() for null.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients read serviceReference.get() directly; it is null once the service has been
     * collected.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
