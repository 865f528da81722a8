/*
 * Sends PropertyChangeEvents to listeners that are held only through weak references, so
 * registering does not keep a listener or the owner alive. Listeners go either in one array
 * notified for every property or in per-name arrays in a map. Both kinds of array grow two slots
 * at a time and reuse null or cleared slots, and removal nulls a slot instead of compacting.
 * Adding and removing are synchronized on this object; firePropertyChange notifies the general
 * listeners first, then those registered under the event's name.
 */
package com.braririx.droidviewer.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class WeakPropertyChangeSupport {

    private final WeakReference<Object> owner;
    /**
     * Created on the first addListener; slots may be null or cleared.
     */
    private WeakReference<PropertyChangeListener>[] listeners;
    /**
     * Created on the first addPropertyListener and keyed by property name; a growing array is
     * replaced in the map, not resized in place.
     */
    private Map<String, WeakReference<PropertyChangeListener>[]> namedListeners;

    public WeakPropertyChangeSupport(final Object owner) {
        this.owner = new WeakReference<Object>(owner);
    }

    @Override
    public final String toString() { return super.toString(); }

    /**
     * The listener must be strongly held elsewhere, or it can be collected and stop receiving
     * events. There is no duplicate check, so adding the same listener twice notifies it twice.
     */
    public synchronized final void addPropertyListener(final String property, final PropertyChangeListener listener) {
        if (this.namedListeners == null) {
            this.namedListeners = new HashMap<String, WeakReference<PropertyChangeListener>[]>(1);
        }

        WeakReference<PropertyChangeListener>[] listenerSet = this.namedListeners.get(property);
        if (listenerSet != null) {
            // Scanning from the end reuses the last null or cleared slot before any growth.
            for (int i = listenerSet.length - 1; i >= 0; --i) {
                if (listenerSet[i] == null || listenerSet[i].get() == null) {
                    listenerSet[i] = new WeakReference<PropertyChangeListener>(listener);
                    return;
                }
            }

            // A full array grows by two: [A, B] becomes [A, B, C, null], and the next add fills
            // the null slot.
            final int prevLength = listenerSet.length;
            WeakReference<PropertyChangeListener>[] newSet = new WeakReference[prevLength + 2];
            System.arraycopy(listenerSet, 0, newSet, 0, prevLength);
            newSet[prevLength] = new WeakReference<PropertyChangeListener>(listener);
            this.namedListeners.put(property, newSet);
        } else {
            listenerSet = new WeakReference[2];
            listenerSet[0] = new WeakReference<PropertyChangeListener>(listener);
            this.namedListeners.put(property, listenerSet);
        }
    }

    /**
     * Same slot reuse and growth as the named case, for listeners of every property.
     */
    public synchronized final void addListener(final PropertyChangeListener listener) {
        if (this.listeners != null) {
            for (int i = this.listeners.length - 1; i >= 0; --i) {
                if (this.listeners[i] == null || this.listeners[i].get() == null) {
                    this.listeners[i] = new WeakReference<PropertyChangeListener>(listener);
                    return;
                }
            }

            final int prevLength = this.listeners.length;
            WeakReference<PropertyChangeListener>[] newListeners = new WeakReference[prevLength + 2];
            System.arraycopy(this.listeners, 0, newListeners, 0, prevLength);
            newListeners[prevLength] = new WeakReference<PropertyChangeListener>(listener);
            this.listeners = newListeners;
        } else {
            this.listeners = new WeakReference[2];
            this.listeners[0] = new WeakReference<PropertyChangeListener>(listener);
        }
    }

    /**
     * Clears every matching slot in the general array, but only the first match in each named
     * array, across all names.
     */
    public synchronized final void removeListener(final PropertyChangeListener listener) {
        if (listener != null) {
            if (this.listeners != null) {
                for (int i = 0, length = this.listeners.length; i < length; ++i) {
                    if (this.listeners[i] != null && this.listeners[i].get() == listener) {
                        // Rather than shifting the array around, just set the element to null
                        this.listeners[i] = null;
                    }
                }
            }

            if (this.namedListeners != null) {
                for (WeakReference<PropertyChangeListener>[] listenerSet : this.namedListeners.values()) {
                    for (int i = 0, length = listenerSet.length; i < length; ++i) {
                        if (listenerSet[i] != null && listenerSet[i].get() == listener) {
                            // Rather than shifting the array around, just set the element to null
                            listenerSet[i] = null;
                            break;
                        }
                    }
                }
            }
        }
    }

    public synchronized final void removePropertyListener(final String property, final PropertyChangeListener listener)
    {
        // Clears only the first slot under property that holds listener; with no map or an unknown
        // property it does nothing.
        if (this.namedListeners == null) {
            return;
        }

        final WeakReference<PropertyChangeListener>[] listeners = this.namedListeners.get(property);

        if (listeners != null) {
            for (int i = 0, length = listeners.length; i < length; ++i) {
                if (listeners[i] != null && listeners[i].get() == listener) {
                    // Rather than shifting the array around, just set the element to null
                    listeners[i] = null;
                    return;
                }
            }
        }
    }

    public final void firePropertyChange(final String name, final Object oldValue, final Object newValue) {
        // One event serves every listener; its source is the owner, or null once the owner has
        // been collected.
        final PropertyChangeEvent event = new PropertyChangeEvent(this.owner.get(), name, oldValue, newValue);

        if (this.listeners != null) {
            for (WeakReference<PropertyChangeListener> ref : this.listeners) {
                if (ref != null) {
                    final PropertyChangeListener listener = ref.get();
                    if (listener != null) {
                        listener.propertyChange(event);
                    }
                }
            }
        }

        // Fire the named listeners (if any)
        if (this.namedListeners != null) {
            // A null name looks up listeners registered under the null key, which HashMap allows.
            WeakReference<PropertyChangeListener>[] listenerSet = this.namedListeners.get(event.getPropertyName());
            if (listenerSet != null) {
                for (WeakReference<PropertyChangeListener> ref : listenerSet) {
                    if (ref != null) {
                        final PropertyChangeListener listener = ref.get();
                        if (listener != null) {
                            listener.propertyChange(event);
                        }
                    }
                }
            }
        }
    }
}
