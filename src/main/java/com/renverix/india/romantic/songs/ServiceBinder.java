package com.renverix.india.romantic.songs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its local service; weak, so a held binder does not keep the service. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
