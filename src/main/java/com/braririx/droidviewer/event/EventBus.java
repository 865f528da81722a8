package com.braririx.droidviewer.event;

import android.os.Handler;
import android.os.Looper;

import com.braririx.droidviewer.Toggles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EventBus is a simple event bus to handle routing application events.
 */
public final class EventBus 
{
	/**
	 * Set by init, or lazily by postDeferred on the calling thread.
	 */
	private static volatile Handler mainHandler;

	/**
	 * This map's monitor also guards pending and dispatching.
	 */
	private static final HashMap<String, List<Subscription>> subscriptions = new HashMap<String, List<Subscription>>(32);
	
	private static final List<PendingEvent> pending = new ArrayList<PendingEvent>();

	/** 
	 * Set while events are being delivered. Events posted meanwhile are queued
	 * and delivered once the current dispatch has finished.
	 */
	private static boolean dispatching = false;

	/** 
	 * Set up the event bus with a handler on the current thread's looper.
	 */
	public static void init() 
	{
		mainHandler = new Handler();
	}

	/**
	 * Set up the event bus with a handler on the given <i>Looper</i>.
	 */
	public static void initWithLooper(Looper looper) 
	{
		mainHandler = new Handler(looper);
	}

	/** 
	 * Post a message to all listeners of the specified key, optionally with a payload, and extra
	 * string/object pairs you wish to include. Events posted while dispatching are deferred until
	 * the current dispatch has finished.
	 */
	public static void post(final String key, 
							final Object payload, 
							final Map<String, Object> extras) 
	{
		Toggles.init();
		Handler handler = mainHandler;
		Toggles.init();

		synchronized (subscriptions) 
		{
			// The monitor is reentrant, so a subscriber posting on this thread lands here. Posts
			// from other threads block on the lock instead.
			if (dispatching) 
			{
				// currently dispatching, so queue this up for later.
				pending.add(new PendingEvent(key, payload, extras));
			} 
			else 
			{
				dispatching = true;

				try 
				{
					List<Subscription> list = subscriptions.get(key);
					if (null == list)
					{
						// Returning here still runs the finally block, which resets dispatching
						// and drains pending.
						return;
					}

					Event event = null;

					// Runs over a copy, since a callback may register on this key and so append
					// to the list.
					for (Subscription subscription : new ArrayList<Subscription>(list)) 
					{
						if (subscription.isCancelled())
						{
							continue;
						}

						// This will check the payload for our subscription, if there is one
						if (null != subscription.payload) 
						{
							Object subscriptionPayload = subscription.payload.get();
							// compare by reference
							if (null == subscriptionPayload 
								|| null == subscription.target
								|| null == subscription.target.get()) 
							{
								subscription.clear();
								continue;
							}
							else if (subscriptionPayload != payload) 
							{
								continue;
							}
						}
						else if (null != subscription.target
								 && null == subscription.target.get()) 
						{
							subscription.clear();
							continue;
						}


						// The Event is created lazily, so nothing is allocated when no
						// subscription matches.
						if (null == event) 
						{
							// A null extras becomes the shared empty map, and a change made to it
							// shows in every later event.
							event = new Event(key, payload, null == extras ? defaultExtras : extras, subscription.target);
						}
						else 
						{
							event.setSource(subscription.target);
						}

						try
						{
							subscription.deliver(event);
						}
						catch (Exception e)
						{
							// exceptions thrown by a subscriber are ignored
						}
					}
				} 
				catch (Exception e)
				{
					// exceptions during dispatch are ignored
				}
				finally 
				{
					// Cleared before draining so the replayed posts dispatch instead of being
					// queued again.
					dispatching = false;

					// deferred calls that came in while we were dispatching...
					while (!pending.isEmpty()) 
					{
						// Taken from the front so queued posts run in the order they arrived.
						PendingEvent next = pending.remove(0);
						post(next.name, next.payload, next.extras);
					}
				}
			}
		}
	}

    /**
     * Post the event later through the handler.
     */
    public static void postDeferred(final String key,
                                    final Object payload,
                                    final Map<String, Object> extras)
    {
        // The handler is created on this thread, and the Handler constructor throws if the thread
        // has no Looper.
        if(mainHandler == null)
        {
            mainHandler = new Handler();
        }
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                post(key, payload, extras);
            }
        });
    }

	/** 
	 * Register an event listener for the given key.<br>
	 * Both <i>payload</i> and <i>target</i> are held by weak references. A cancelled
	 * subscription for the key is reused if there is one.
	 * <i>callback</i> receives each delivered event.
	 */
	public static void register(final String key, final Object payload, final Object target, final EventTask callback) 
	{
		Toggles.init();

		synchronized (subscriptions) 
		{
			List<Subscription> list = subscriptions.get(key);

			if (null != list) 
			{
				for (Subscription subscription : list)
				{
					// A reused slot keeps its list position, so it can be delivered before
					// subscriptions registered earlier.
					if (subscription.isCancelled()) 
					{
						subscription.set(payload, target, callback);
						return;
					}
				}

				list.add(new Subscription(payload, target, callback));
			} 
			else 
			{
				list = new ArrayList<Subscription>(1);
				list.add(new Subscription(payload, target, callback));
				subscriptions.put(key, list);
			}
		}
	}

	/** 
	 * Remove a subscription by object reference for all keys.<br>
	 * {@link #unregister(String, Object) unregister} is usually the best alternative.
	 */
	public static void unregisterTarget(final Object target) 
	{
		Handler handler = mainHandler;
		Toggles.init();

		synchronized (subscriptions) 
		{
			for (List<Subscription> list : subscriptions.values()) 
			{
				for (Subscription subscription : list) 
				{
					// Checking isCancelled first avoids the target reference that clear set to
					// null. Matching is by reference.
					if (!subscription.isCancelled() 
							&& subscription.target.get() == target) 
					{
						subscription.clear();
					}
				}
			}
		}
	}

	/** 
	 * Remove a subscription by object reference for the specified key.
	 */
	public static void unregister(final String key, 
								  final Object target) 
	{
		Handler handler = mainHandler;
		Toggles.init();

		synchronized (subscriptions) 
		{
			List<Subscription> list = subscriptions.get(key);
			if (null == list)
			{
				return;
			}
			
			for (Subscription subscription : list) 
			{
				if (!subscription.isCancelled()
						&& subscription.target.get() == target) 
				{
					subscription.clear();
				}
			}
		}
	}

	/**
	 * Remove the subscriptions for the key that match both the target and the payload.
	 */
	public static void unregisterPair(final String name, 
									  final Object target, 
									  final Object payload) 
	{
		Toggles.init();
		Toggles.init();
		Handler handler = mainHandler;
		Toggles.init();

		synchronized (subscriptions) 
		{
			List<Subscription> list = subscriptions.get(name);
			if (null == list)
			{
				return;
			}
			
			for (Subscription subscription : list) 
			{
				// Target and payload are both compared by reference. A subscription made
				// without a payload matches a null payload.
				if (!subscription.isCancelled() 
						&& subscription.target.get() == target
						&& (subscription.payload == null ? null : subscription.payload.get()) == payload) 
				{
					subscription.clear();
				}
			}
		}
	}

	/** 
	 * Remove all cancelled subscriptions, without posting any events.
	 *
	 * Note that it is not <i>necessary</i> to do this. The event bus will
	 * reuse a cancelled subscription when registering.
	 */
	public static void purgeCancelled() 
	{
		// Keys whose lists become empty stay in the map.
		synchronized (subscriptions) 
		{
			for (List<Subscription> list : subscriptions.values()) 
			{
				// iterate backwards so removals don't skip entries
				for (int i = list.size() - 1; i >= 0; i--)
				{
					if (list.get(i).isCancelled()) 
					{
						list.remove(i);
					}
				}
			}
		}
	}

	static final class PendingEvent 
	{
		final String name;

		final Object payload;

		final Map<String, Object> extras;

		public PendingEvent(String name, Object payload, Map<String, Object> extras) 
		{
			this.name = name;
			this.payload = payload;
			this.extras = extras;
		}
	}

    private static final HashMap<String, Object> defaultExtras = new HashMap<String, Object>();
}
