package com.lornevik.dta.birma.bangkok;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to the screens that bind it: it refers back to the
 * service.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * Weak, so a screen holding the binder does not keep the service alive; get() can return null.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
