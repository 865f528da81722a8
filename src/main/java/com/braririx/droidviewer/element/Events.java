/*
 * Defines the event kinds the viewer works with and two lookups over them: a fixed list of global
 * events, and a table that maps string names to enum values. Matcher is a small named predicate,
 * and ExactMatcher implements it by plain equality.
 */
package com.braririx.droidviewer.element;

import java.util.HashMap;
import java.util.Map;

public final class Events {

	// #region Inner Types
	
	public interface Matcher {
		/** Determines if the given object matches this matcher */
	    public boolean matches(Object s);
	    /** Returns the name of this matcher */
	    public String getName();
	}
	
	/**
	 * Matches by calling equals on the stored expected object, so expected must not be null or
	 * matches throws a NullPointerException. A null actual simply gives false.
	 */
	public static final class ExactMatcher implements Matcher {
	    private final Object expected;
	    private final String name;

	    public ExactMatcher(Object expected, String name) {
	        this.expected = expected;
	        this.name = name;
	    }

	    @Override
	    public final boolean matches(Object actual) {
	        return this.expected.equals(actual);
	    }

	    @Override
	    public final String getName() {
	        return this.name;
	    }
	}
	
	/**
	 * Each of these 22 constants has exactly one name in eventsByName below.
	 */
	public enum EventType {
		PreloadingComplete,
		PageFlip,
		OrientationChanged,
		JoinChanged,
		ObjectPressed,
		ObjectDragged,
		ObjectReleased,
		InputFieldEdited,
		KeyboardUp,
		KeyboardDown,
		ListWillStartScrolling,
		ListDidScroll,
		ListDidEndScrolling,
		GUISuspended,
		GUIResumed,
		NetworkStatusChanged,
		ConnectionStatusChanged,
		FeedbackMatched,
		MovieInfoReceived,
		MoviePlaybackStateChanged,
		MovieLoadStateChanged,
		DevicePropertyChanged;
	}
	
	// #endregion
	
	// #region Lookups
	
	private static final EventType[] globalEvents = {
		Events.EventType.PageFlip,
		Events.EventType.OrientationChanged,
		Events.EventType.PreloadingComplete,
		Events.EventType.KeyboardUp,
		Events.EventType.KeyboardDown,
		Events.EventType.GUISuspended,
		Events.EventType.GUIResumed,
		Events.EventType.NetworkStatusChanged,
	};

	/**
	 * Scans the eight entries of globalEvents using identity comparison, which is enough for enum
	 * constants. Null, or any event not listed such as ObjectPressed, returns false.
	 */
	public static final boolean isGlobalEvent(final EventType eventType) {
		for (EventType globalEvent : globalEvents) {
			if (eventType == globalEvent) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Keys are compared exactly and case-sensitively, and several differ from the constant names,
	 * e.g. "OrientationChangeEvent" for OrientationChanged. Most keys end in Event, but the three
	 * movie keys do not, so a lookup of "MovieInfoReceivedEvent" returns null.
	 */
	public static final Map<String, EventType> eventsByName;
    static {
        // The initial capacity of 22 matches the number of entries put below.
        final Map<String, EventType> namesMap = new HashMap<String, EventType>(22);
        namesMap.put("PageFlipEvent", EventType.PageFlip);
        namesMap.put("OrientationChangeEvent", EventType.OrientationChanged);
        namesMap.put("JoinChangeEvent", EventType.JoinChanged);
        namesMap.put("PreloadingCompleteEvent", EventType.PreloadingComplete);
        namesMap.put("ObjectPressedEvent", EventType.ObjectPressed);
        namesMap.put("ObjectDraggedEvent", EventType.ObjectDragged);
        namesMap.put("ObjectReleasedEvent", EventType.ObjectReleased);
        namesMap.put("InputFieldEditedEvent", EventType.InputFieldEdited);
        namesMap.put("KeyboardUpEvent", EventType.KeyboardUp);
        namesMap.put("KeyboardDownEvent", EventType.KeyboardDown);
        namesMap.put("ListWillStartScrollingEvent", EventType.ListWillStartScrolling);
        namesMap.put("ListDidScrollEvent", EventType.ListDidScroll);
        namesMap.put("ListDidEndScrollingEvent", EventType.ListDidEndScrolling);
        namesMap.put("GUISuspendedEvent", EventType.GUISuspended);
        namesMap.put("GUIResumedEvent", EventType.GUIResumed);
        namesMap.put("NetworkStatusChangeEvent", EventType.NetworkStatusChanged);
        namesMap.put("ConnectionStatusChangeEvent", EventType.ConnectionStatusChanged);
        namesMap.put("FeedbackMatchedEvent", EventType.FeedbackMatched);
        namesMap.put("MovieInfoReceived", EventType.MovieInfoReceived);
        namesMap.put("MoviePlaybackStateChanged", EventType.MoviePlaybackStateChanged);
        namesMap.put("MovieLoadStateChanged", EventType.MovieLoadStateChanged);
        namesMap.put("DevicePropertyChangedEvent", EventType.DevicePropertyChanged);
        eventsByName = namesMap;
    }
    
    // #endregion
}
