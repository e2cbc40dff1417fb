package com.torbevio.dangduthouseremik;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service itself.
 */
public class ServiceBinderWrapper<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinderWrapper(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
