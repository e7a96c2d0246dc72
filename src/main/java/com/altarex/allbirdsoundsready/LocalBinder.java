/*
 * Lets a client bound in the same process reach the service object; serviceRef.get() returns null
 * once the service has been collected.
 */
package com.altarex.allbirdsoundsready;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the weak reference keeps the binder from holding it.
 */
public class LocalBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
