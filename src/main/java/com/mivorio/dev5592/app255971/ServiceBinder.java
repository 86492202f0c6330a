package com.mivorio.dev5592.app255971;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns from onBind; it holds only a weak reference, so a
 * client that keeps the binder does not keep the service.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
