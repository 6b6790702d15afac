package com.fenretro.sholawatupinipinoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service hands its clients: a weak reference to the service itself.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * Weak, so a client holding the binder does not keep the service alive; get() can return null.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
