/*
 * Abstract Runnable that holds one PropertyChangeEvent, set once at construction, for a subclass's
 * run to use.
 */
package com.braririx.droidviewer.property;

import java.beans.PropertyChangeEvent;

public abstract class PropertyChangeTask implements Runnable
{
	protected final PropertyChangeEvent event;

	public PropertyChangeTask(PropertyChangeEvent event)
	{
		this.event = event;
	}
}
