package com.mivorio.dev661033.app997082;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. It refers weakly to the
 * service, so a bound client reaches the service object through serviceReference.get() without
 * keeping it alive; get() may return null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
