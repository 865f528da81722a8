package com.braririx.droidviewer.event;

/**
 * A Runnable that will get the received Event as its payload.<br>
 *
 * The event should be extracted into the most useful format, as soon as possible, if it is to
 * be stored for later use.<br>
 *
 * Otherwise that reference will be wiped in a short while via {@link #setEvent(Event)}.
 */
public abstract class EventTask implements Runnable 
{
	/**
	 * Set just before run and reset to null afterwards, so it is valid only during run.
	 */
	protected Event event;

	/** 
	 * @return the received event. <br>
	 * No events will be delivered if the callback is registered with a null target
	 * ({@link EventBus#register(String, Object, Object, EventTask)})
	 */
	public final Event getEvent() 
	{
		return event;
	}
	
	public final void setEvent(Event event)
	{
		this.event = event;
	}
}
