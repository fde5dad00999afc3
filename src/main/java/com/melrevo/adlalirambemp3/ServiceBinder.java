/*
 * Generic Binder that carries one object, so an in-process client can cast the IBinder and call
 * that object directly, as AudioCacheServiceTest does.
 */
package com.melrevo.adlalirambemp3;

import android.os.Binder;

/**
 * Hands a bound client the service that returned it from onBind.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
