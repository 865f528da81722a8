package com.braririx.droidviewer.event;

import java.lang.ref.WeakReference;

final class Subscription 
{
	private volatile EventTask callback;
	WeakReference<Object> payload;
	WeakReference<Object> target;
	
	Subscription(Object payload, Object target, EventTask callback)
	throws NullPointerException
	{
		set(payload, target, callback);
	}

	final void set(Object payload, Object target, EventTask callback) 
	throws NullPointerException
	{
		// A null payload leaves the payload field unchanged, so a new subscription matches every payload.
		if (null != payload)
		{
			this.payload = new WeakReference<Object>(payload);
		}
		
		this.target = new WeakReference<Object>(target);
		this.callback = callback;
	}

	/**
	 * Synchronized with clear, so a subscription cannot be cancelled while its callback is
	 * running.
	 */
	final synchronized void deliver(Event event) 
	{
		if (null != callback) 
		{
			callback.setEvent(event);
			callback.run();

			// clear it, but make sure someone didn't clear it in the callback.
			if (null != callback)
			{
				callback.setEvent(null);
			}
		}
	}

	/**
	 * Mark the registration info as null to indicate cancellation
	 */
	final synchronized void clear() 
	{
		if (null != callback)
		{
			callback = null;
			payload = null;
			target = null;
		}
	}

	/**
	 * A null callback alone marks cancellation, and clear leaves payload and target null until set
	 * reuses the subscription.
	 */
	final boolean isCancelled() 
	{
		return null == callback;
	}
}
