package com.fenraRex;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a local service to its clients. The service is held weakly, so a bound
 * client does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
