package com.braririx.droidviewer.event;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * An event delivered by the {@link EventBus}.<br>
 * Name, payload and extras are fixed; the source is set to the receiving subscriber's target.
 */
public final class Event 
{
	private final String name;

	private final Object payload;

	private final Map<String, Object> extras;

	private WeakReference<Object> source;


	/**
	 * Create a new event with the specified values.
	 */
	public Event(String name,
				 Object payload,
				 Map<String, Object> extras,
				 WeakReference<Object> source
	) {
		this.name = name;
		this.payload = payload;
		this.extras = extras;
		this.source = source;
	}

	/**
	 * Create a shallow clone of another event.
	 */
	public Event(Event other) 
	{
		this.name = other.name;
		this.payload = other.payload;
		this.extras = other.extras;

		// The copy gets its own weak reference to the same source, and only while that source is
		// still alive. Otherwise its source stays null and getSource returns null.
		if (null != other.source && null != other.source.get())
		{
			this.source = new WeakReference<Object>(other.source.get());
		}
	}


	public final String getName() 
	{
		return name;
	}

	public final Object getPayload() 
	{
		return payload;
	}

	public final Map<String, Object> getExtras() 
	{
		return extras;
	}

	public final Object getSource() 
	{
		return null == source ? null : source.get();
	}
	
	/**
	 * The bus shares one Event among all subscribers of a post and resets the source before each
	 * delivery. A kept Event therefore shows whichever subscriber received it last.
	 */
	protected final void setSource(WeakReference<Object>  source)
	{
		this.source = source;
	}
}
