package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service it is bound to (local binding only).
 */
public class ServiceBinder<T extends Service> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
