package com.mivorio.dev137436.app270580;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return from onBind. It works only in-process:
 * serviceRef.get() gives the service, or null once the service is gone.
 */
public class AudioServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public AudioServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
