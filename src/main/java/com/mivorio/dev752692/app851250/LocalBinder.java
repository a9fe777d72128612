/*
 * Binder for clients in the same process, which reach the service object directly rather than
 * through IPC.
 */
package com.mivorio.dev752692.app851250;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process; it gives them the service itself.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Weak, so the binder does not keep a destroyed service alive; clients must handle get()
     * returning null.
     */
    final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
