/*
 * Tracks the touch pointers of one view for a gesture recognizer and keeps the geometry and timing
 * that subclasses judge. A dispatcher passes events to a subclass's onEvent, which calls
 * handleEvent to add, update and remove Pointer entries. handleEvent also refreshes the start,
 * down and current bounds and centroids and records hold times. Subclasses move the shared state
 * field through GestureState values, and complete and fail report that state to a weakly held
 * listener. run serves as a delayed timeout that completes a continuous gesture or fails a
 * discrete one, and reset returns the fields to WAIT with zeroed geometry.
 */
package com.braririx.droidviewer.gesture;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.braririx.droidviewer.element.ElementState;
import com.braririx.droidviewer.view.ElementHost;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements Runnable so it can be posted to its view's Handler as a timeout; compareTo returns 0
 * for every pair, so a stable sort leaves gestures in list order.
 */
public abstract class Gesture implements Comparable<Object>, Runnable {
	
	/**
	 * Receives the state reported by complete or fail; it is held weakly, so the caller must keep
	 * its own reference or notifications stop once it is collected.
	 */
	public interface GestureListener {
		void onStateChanged(Gesture gesture, GestureState state);
	}
	
	/**
	 * WAIT means idle and open to a first touch, CANCEL makes canBegin refuse events, the
	 * dispatcher treats START and TRACK as tracking and asks RECOGNIZED gestures to resolveAgainst
	 * the others.
	 */
	public enum GestureState {
		WAIT, EXPECT, RECOGNIZED, START, TRACK, END, CANCEL;
	}
	
	/**
	 * One touch keyed by its MotionEvent pointer id, with positions truncated to whole pixels and
	 * a wall-clock start time used for hold durations.
	 */
	public final class Pointer {
		
		public Pointer(MotionEvent event, int idx) {
			pointerId = event.getPointerId(idx);
			currentX = startX = (int) event.getX(idx);
			currentY = startY = (int) event.getY(idx);
			startTime = System.currentTimeMillis();
		}
		
		@Override
		// destructor, but use with caution! Only a pointer still held by its gesture, so collected
		// with it, recycles the gesture's tracker; a lifted one leaves it to the gesture that uses it.
		protected final void finalize() throws Throwable {
			if (owner.velocity != null && owner.pointers.contains(this)) {
				owner.velocity.recycle();
			}
			super.finalize();
		}
		
		public void update(MotionEvent event, int idx) {
			currentX = (int) event.getX(idx);
			currentY = (int) event.getY(idx);
		}
		
		public int getCurrentX() {
			return currentX;
		}
		
		public int getCurrentY() {
			return currentY;
		}
		
		public int getPointerId() {
			return pointerId;
		}
		
		/**
		 * Truncated straight-line distance from the first position; a move of 3 right and 4 down
		 * gives 5.
		 */
		public int getDistance() {
			int dx = currentX - startX;
			int dy = currentY - startY;
			return (int) Math.sqrt(dx*dx + dy*dy);
		}

		private Gesture owner = Gesture.this;
		private final int pointerId;
		private final int startX, startY;
		private final long startTime;
		private int currentX, currentY;
	}
	
	/**
	 * touches is the number of pointers that must be down before geometry is captured.
	 */
	protected Gesture(View view, int touches) {
		viewRef = new WeakReference<View>(view);
		requiredPointers = touches;
		pointers = new ArrayList<Pointer>(touches);
		state = GestureState.WAIT; // not strictly necessary
		reset();
	}
	
	public final Object getTag() {
		return tag;
	}
	
	public final void setTag(Object value) {
		tag = value;
	}
	
	public final void setListener(GestureListener listener) {
		listenerRef = new WeakReference<GestureListener>(listener);
	}
	
	/**
	 * Scale for movement thresholds; the dispatcher sets it to the display density when the
	 * gesture is added.
	 */
	public void setSlop(float px) {
		slop = px;
	}
	
	public final View getView() {
		return viewRef.get();
	}
	
	public final int getDepth() {
		return depth;
	}
	
	public final void setDepth(int value) {
		depth = value;
	}
	
	public final Point getStartPoint() {
		return startPoint;
	}
	
	public final Point getDownPoint() {
		return downPoint;
	}

	/**
	 * Removes any timeout this gesture posted on the view's handler first, so run cannot fire
	 * after the reset.
	 */
	public void cancel() {
		View v = getView();
		if (v != null) {
			Handler h = v.getHandler();
			if (h != null) {
				h.removeCallbacks(this);
			}
		}
		if (state == GestureState.TRACK) {
			state = GestureState.CANCEL;
		}
		reset();
	}

	/**
	 * minDuration of -1 marks that no timing has been recorded yet; the tracker is cleared rather
	 * than recycled so the next touch can reuse it.
	 */
	protected void reset() {
		pointers.clear();
		state = GestureState.WAIT;
		minDuration = -1;
		maxDuration = 0;
		begun = false;
		startRect.set(0, 0, 0, 0);
		startPoint.set(0, 0);
		downRect.set(0, 0, 0, 0);
		downPoint.set(0, 0);
		currentRect.set(0, 0, 0, 0);
		currentPoint.set(0, 0);
		if (velocity != null) {
			velocity.clear();
		}
	}

	protected abstract void resolveAgainst(List<Gesture> gestures);

	protected abstract void onEvent(MotionEvent event);
	
	public abstract boolean isContinuous();
	
	// override to return true in a subclass or instance to use velocity tracker
	protected boolean usesVelocity() {
		return false;
	}
	
	/**
	 * Null until an ACTION_DOWN reaches a gesture whose usesVelocity returns true.
	 */
	public VelocityTracker getVelocityTracker() {
		return velocity;
	}

	@Override
	public int compareTo(Object another) {
		return 0;
	}
	
	@Override
	public void run() {
		// gesture timeout expiration
		if (isContinuous()) {
			complete();
		} else {
			fail();
		}
	}

	/**
	 * Geometry is fixed when the pointer count first equals requiredPointers: start, down and
	 * current rects and points all get the same centroid, and begun records that this happened.
	 */
	protected final void handleEvent(MotionEvent e) {
		int idx, count;
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pointers.add(new Pointer(e, 0));
			// start velocity tracker, if used
			if (usesVelocity()) {
				if (velocity == null) {
					velocity = VelocityTracker.obtain();
				} else {
					velocity.clear();
				}
			}
			if (velocity != null) {
				velocity.addMovement(e);
			}
			if (pointers.size() == requiredPointers) {
				computeCentroid(startRect, startPoint);
				downRect.set(startRect);
				downPoint.set(startPoint.x, startPoint.y);
				currentRect.set(startRect);
				currentPoint.set(startPoint.x, startPoint.y);
				begun = true;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (velocity != null) {
				velocity.addMovement(e);
			}
			// Extra fingers are recorded only after a subclass has moved the state out of WAIT on
			// the first down.
			if (state != GestureState.WAIT) {
				pointers.add(new Pointer(e, e.getActionIndex()));
				if (pointers.size() == requiredPointers) {
					if (!begun) {
						computeCentroid(startRect, startPoint);
						downRect.set(startRect);
						downPoint.set(startPoint.x, startPoint.y);
						currentRect.set(startRect);
						currentPoint.set(startPoint.x, startPoint.y);
						begun = true;
					} else {
						// Start geometry is already fixed, so a returning finger only refreshes
						// the current centroid and startPoint keeps the first full-contact
						// position.
						computeCentroid(currentRect, currentPoint);
					}
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (pointers.isEmpty()) {
				break;
			}
			if (velocity != null) {
				velocity.addMovement(e);
			}
			int pid = e.getPointerId(e.getActionIndex());
			// Only the first match by pointer id, searching from the end, is timed and removed.
			for (int i = pointers.size()-1; i >= 0; --i) {
				Pointer p = pointers.get(i);
				if (pointers.get(i).getPointerId() == pid) {
					updateTiming(p);
					pointers.remove(i);
					break;
				}
			}
			if (!pointers.isEmpty()) {
				computeCentroid(currentRect, currentPoint);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (pointers.isEmpty()) {
				break;
			}
			if (velocity != null) {
				velocity.addMovement(e);
			}
			// Each pointer in the event is matched to a stored Pointer by id; ids not being
			// tracked are ignored.
			for (idx = 0, count = e.getPointerCount(); idx < count; ++idx) {
				pid = e.getPointerId(idx);
				for (Pointer p : pointers) {
					if (p.getPointerId() == pid) {
						p.update(e, idx);
						updateTiming(p);
						break;
					}
				}
			}
			// The current centroid moves only while exactly the required number of pointers are
			// down.
			if (pointers.size() == requiredPointers) {
				computeCentroid(currentRect, currentPoint);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pointers.isEmpty()) {
				break;
			}
			if (velocity != null) {
				velocity.addMovement(e);
			}
			for (int i = pointers.size()-1; i >= 0; --i) {
				updateTiming(pointers.get(i));
				pointers.remove(i);
			}
			break;
		}
	}
	
	/**
	 * Builds the bounding box of the current positions and their integer mean; pointers at (10,20)
	 * and (30,60) give bounds (10,20,30,60) and point (20,40).
	 */
	private void computeCentroid(Rect bounds, Point point) {
		int n = 0, sumX = 0, sumY = 0;
		for (Pointer p : pointers) {
			int x = p.getCurrentX();
			int y = p.getCurrentY();
			if (n == 0) {
				bounds.set(x, y, x, y);
			} else {
				if (bounds.left > x) {
					bounds.left = x;
				} else if (bounds.right < x) {
					bounds.right = x;
				}
				if (bounds.top > y) {
					bounds.top = y;
				} else if (bounds.bottom < y) {
					bounds.bottom = y;
				}
			}
			++n;
			sumX += x;
			sumY += y;
		}
		point.set(sumX / n, sumY / n);
	}
	
	/**
	 * Called on every move and lift, so minDuration ends as the smallest elapsed time seen at any
	 * update and maxDuration the largest; a move at 50 ms then a lift at 600 ms give 50 and 600.
	 */
	private void updateTiming(Pointer pt) {
		int ms = (int) (System.currentTimeMillis() - pt.startTime);
		if (ms > maxDuration) {
			maxDuration = ms;
		}
		if (minDuration < 0 || ms < minDuration) {
			minDuration = ms;
		}
	}
	
	// call to check if a new gesture can be recognized with the
	// given initial conditions
	protected final boolean canBegin(MotionEvent event) {
		// In WAIT a new touch needs a live, visible view that implements ElementHost (the cast
		// throws otherwise) with a state of nonzero opacity; any state other than WAIT and CANCEL
		// passes, so a gesture under way keeps receiving events.
		if (state == GestureState.WAIT) {
			// check state/visibility of view
			View v = getView();
			if (v == null || v.getVisibility() != View.VISIBLE) {
				return false;
			}
			ElementState ves = ((ElementHost) v).getViewState();
			if (ves == null || ves.opacity == 0) {
				return false;
			}
			// check that event is within view bounds
			int y = (int) event.getY();
			int x = (int) event.getX();
			// The dispatcher has shifted the event into view-local coordinates, so a view 100 wide
			// accepts x from 0 to 99.
			if (x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) {
				return false;
			}
		} else if (state == GestureState.CANCEL) {
			return false;
		}
		return true;
	}
	
	protected void fail() {
		notifyListener();
		reset();
	}
	
	/**
	 * A continuous gesture stays live after reporting START or TRACK; only END or CANCEL clear it.
	 */
	protected final void complete() {
		notifyListener();
		if (state == GestureState.END || state == GestureState.CANCEL) {
			reset();
		}
	}
	
	private void notifyListener() {
		if (listenerRef != null) {
			GestureListener listener = listenerRef.get();
			if (listener != null) {
				listener.onStateChanged(this, state);
			}
		}
	}

	private WeakReference<View> viewRef;
	private WeakReference<GestureListener> listenerRef;
	private Object tag;
	protected VelocityTracker velocity;
	protected final List<Pointer> pointers;
	private int depth; // depth of the view in the view hierarchy
	protected GestureState state;
	protected float slop; // display density, scales the movement threshold
	protected int minDuration, maxDuration; // in ms
	/**
	 * Set once start geometry is captured for the required pointer count; reset clears it.
	 */
	protected boolean begun;
	protected Rect startRect = new Rect();
	protected Point startPoint = new Point();
	/**
	 * Reference position for movement checks; PanGesture moves it to the current centroid after
	 * each report.
	 */
	protected Rect downRect = new Rect();
	protected Point downPoint = new Point();
	protected Rect currentRect = new Rect();
	protected Point currentPoint = new Point();
	protected final int requiredPointers;

}
