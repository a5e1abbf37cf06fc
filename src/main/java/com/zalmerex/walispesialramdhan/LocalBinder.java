/*
 * Wraps a service in a Binder; a client in the same process reads serviceReference to reach it.
 */
package com.zalmerex.walispesialramdhan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client of this process the service itself. The reference is weak, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    /**
     * get() gives null after the service has been collected, so callers must check it.
     */
    public final WeakReference<T> serviceReference;

    public LocalBinder(final T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
