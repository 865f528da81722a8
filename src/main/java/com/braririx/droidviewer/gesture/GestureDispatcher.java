/*
 * Routes touch events to the Gesture recognizers registered for views and picks one to own each
 * touch sequence. addGestures makes this the touch listener of each gesture's view, and on
 * ACTION_DOWN onTouch collects the gestures of the touched view plus those whose visible bounds
 * contain the point, ordered by depth. It then turns tracking off, so setTrackingEnabled(true)
 * must be called before the next down for a new collection. dispatchEvent shifts each event into
 * each view's coordinates and sends it either to the current tracking gesture alone or to every
 * active gesture, resolving RECOGNIZED ones and choosing one tracking gesture that cancels the
 * others.
 */
package com.braririx.droidviewer.gesture;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import com.braririx.droidviewer.gesture.Gesture.GestureState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GestureDispatcher implements View.OnTouchListener {
	
	/**
	 * Density is read once; each added gesture gets it as its slop scale.
	 */
	public GestureDispatcher(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).
        		getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
	}
	
	public void addGestures(List<Gesture> set) {
		if (set != null && !set.isEmpty()) {
			for (Gesture g : set) {
				g.setSlop(density);
				View v = g.getView();
				if (v != null) {
					v.setOnTouchListener(this);
				}
			}
			gestures.addAll(set);
		}
	}
	
	/**
	 * Matches views by identity; each matching gesture is cancelled and its view stops sending
	 * touches here.
	 */
	public void removeGestures(View view) {
		// unregister element events
		List<Gesture> toRemove = new ArrayList<Gesture>(gestures.size());
		for (Gesture gesture : gestures) {
			if (gesture.getView() == view) {
				gesture.cancel();
				toRemove.add(gesture);
				View v = gesture.getView();
				if (v != null) {
					v.setOnTouchListener(null);
				}
			}
		}
		gestures.removeAll(toRemove);
	}
	
	/**
	 * Disabling cancels every gesture and drops the tracking one; while disabled dispatchEvent
	 * returns false.
	 */
	public void setEnabled(boolean value) {
		enabled = value;
		if (!enabled) {
			for (Gesture gesture : gestures) {
				gesture.cancel();
			}
			currentGesture = null;
		}
	}
	
	public void setTrackingEnabled(boolean value) {
		trackingEnabled = value;
	}
	
	/**
	 * Counts each step up the parent chain; a view under a LinearLayout under the window root
	 * gives 2.
	 */
	private static int countParents(View view) {
		int i = 0;
		for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
			i++;
		}
		return i;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		if (trackingEnabled && e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// View-local coordinates plus the view's window offset, comparable with each gesture's
			// visible rectangle.
			v.getLocationInWindow(offset);
			int x = (int) e.getX() + offset[0];
			int y = (int) e.getY() + offset[1];
			Rect bounds = new Rect();
			Point point = new Point();
			
			// get active gesture recognizers
			activeGestures.clear();
			int insert = 0;
			for (Gesture gesture : gestures) {
				View view = gesture.getView();
				// Gestures of the touched view go to the front in registration order; insert marks
				// the end of that block.
				if (view == v) {
					activeGestures.add(insert, gesture);
					insert++;
					continue;
				}
				// A gesture whose view is gone, hidden or fully clipped is cancelled.
				if (view == null || !view.isShown() ||
						!view.getGlobalVisibleRect(bounds, point)) {
					gesture.cancel();
					continue;
				}
				if (!bounds.contains(x, y)) {
					continue;
				}
				int parentCount = countParents(view);
				gesture.setDepth(parentCount);
				// insert according to gesture set depth
				int size = activeGestures.size();
				int idx = insert;
				for (; idx < size; ++idx) {
					if (activeGestures.get(idx).getDepth() > parentCount) {
						break;
					}
				}
				if (idx == size) {
					activeGestures.add(gesture);
				} else {
					activeGestures.add(idx, gesture);
				}
			}
			
			// disable tracking until the last registered touch event has been processed
			trackingEnabled = false;
		}
		return false;
	}

	/**
	 * Returns true when the event went to a tracking gesture or one began tracking.
	 */
	public boolean dispatchEvent(MotionEvent e) {
		boolean dispatched = false;
		if (!enabled || activeGestures.isEmpty()) {
			return false;
		}
		
		// handle any tracking gestures
		if (currentGesture != null) {
			// While a gesture is tracking it alone receives events; if its view is gone or hidden
			// it is cancelled and the event goes to the whole active list.
			View view = currentGesture.getView();
			if (view == null || !view.isShown()) {
				currentGesture.cancel();
				currentGesture = null;
			} else {
				view.getLocationInWindow(offset);
				e.offsetLocation(-offset[0], -offset[1]);
				if (currentGesture.canBegin(e)) {
					currentGesture.onEvent(e);
				}
				// The offset is undone so the event returns to the caller unchanged.
				e.offsetLocation(offset[0], offset[1]);
				if (currentGesture != null) {
					GestureState state = currentGesture.state;
					// The tracking gesture is released once it is idle, finished or cancelled.
					if (state == GestureState.WAIT ||
							state == GestureState.END ||
							state == GestureState.CANCEL) {
						currentGesture.reset();
						currentGesture = null;
					}
				}
				return true;
			}
		}
		
		List<Gesture> tracking = null;
		List<Gesture> expecting = null;
		for (Gesture gesture : activeGestures) {
			if (gesture.state == GestureState.CANCEL) {
				continue;
			}
			View view = gesture.getView();
			if (view == null || !view.isShown()) {
				continue;
			}
			// compensate for view offset
			view.getLocationInWindow(offset);
			e.offsetLocation(-offset[0], -offset[1]);
			if (gesture.canBegin(e)) {
				gesture.onEvent(e);
			}
			e.offsetLocation(offset[0], offset[1]);
			if (gesture.state == GestureState.START ||
					gesture.state == GestureState.TRACK) {
				if (tracking == null) {
					tracking = new ArrayList<Gesture>(1);
				}
				tracking.add(gesture);
			} else if (gesture.state == GestureState.RECOGNIZED) {
				if (expecting == null) {
					expecting = new ArrayList<Gesture>(1);
				}
				expecting.add(gesture);
			}
		}
		// RECOGNIZED gestures decide against the full active list, for instance whether to wait
		// for a rival expecting more taps.
		if (expecting != null) {
			for (Gesture gesture : expecting) {
				gesture.resolveAgainst(activeGestures);
			}
		}
		if (tracking != null) {
			// resolve current tracking gesture
			if (tracking.size() > 1) {
				// compareTo returns 0, so the stable sort keeps order and the first tracking
				// gesture in active order wins: the touched view's own gestures, then shallower
				// views.
				Collections.sort(tracking);
			}
			currentGesture = tracking.get(0);
			List<Gesture> toRemove = new ArrayList<Gesture>(activeGestures.size());
			// Every other gesture is cancelled; continuous ones leave the active list, discrete
			// ones stay in WAIT and still take part in resolveAgainst.
			for (Gesture gesture : activeGestures) {
				if (gesture != currentGesture) {
					gesture.cancel();
					if (gesture.isContinuous()) {
						toRemove.add(gesture);
					} else {
						gesture.state = GestureState.WAIT;
					}
				}
			}
			activeGestures.removeAll(toRemove);
			// let the tracking gesture resolve against the remaining ones
			currentGesture.resolveAgainst(activeGestures);
			dispatched = true;
		}
		
		return dispatched;
	}
	
	private final List<Gesture> gestures = new ArrayList<Gesture>();
	private final List<Gesture> activeGestures = new ArrayList<Gesture>();
	private final int[] offset = new int[2];
	private final float density;
	private Gesture currentGesture = null;
	private boolean enabled = true;
	private boolean trackingEnabled = true;

}
