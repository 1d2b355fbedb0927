package com.brabetra.moeslimapps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** A local binder that hands its service to the client that binds. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
