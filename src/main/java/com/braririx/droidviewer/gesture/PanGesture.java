/*
 * Recognizes a drag with a fixed number of pointers and reports it continuously, with a velocity
 * tracker. A first down moves it to EXPECT, and once the centroid moves more than 10 times slop
 * pixels from the down point it becomes START. The next event promotes it to TRACK, after which
 * each further threshold crossing reports and moves the down point. Lifting all pointers or a
 * cancel event ends it with END.
 */
package com.braririx.droidviewer.gesture;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public final class PanGesture extends Gesture {
	
	public PanGesture(View view, int touches) {
		super(view, touches);
	}

	@Override
	public final boolean isContinuous() {
		return true;
	}
	
	@Override
	protected final boolean usesVelocity() {
		return true;
	}

	@Override
	protected final void onEvent(MotionEvent e) {
		// promote START to TRACK
		if (state == GestureState.START) {
			state = GestureState.TRACK;
		}
		
		boolean complete = false;
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			handleEvent(e);
			state = GestureState.EXPECT;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (state != GestureState.WAIT) {
				handleEvent(e);
				// One finger more than required cancels the pan.
				if (pointers.size() > requiredPointers) {
					// cancel if more pointers than required
					cancel();
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (state == GestureState.WAIT) {
				return;
			}
			handleEvent(e);
			// The reference moves to the remaining fingers' centroid so a lift does not count as
			// movement.
			downPoint.set(currentPoint.x, currentPoint.y);
			break;
		case MotionEvent.ACTION_MOVE:
			if (state == GestureState.WAIT || !begun) {
				break;
			}
			handleEvent(e);
			if (hasMoved()) {
				// the first movement beyond the threshold starts the pan
				if (state == GestureState.EXPECT) {
					state = GestureState.START;
				} else {
					complete = true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (state == GestureState.WAIT) {
				break;
			}
			handleEvent(e);
			if (state == GestureState.TRACK) {
				state = GestureState.END;
				complete = true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (state == GestureState.TRACK) {
				state = GestureState.END;
				complete = true;
			}
			break;
		}
		
		if (complete) {
			downPoint.set(currentPoint.x, currentPoint.y);
			downRect.set(currentRect);
			complete();
		}
	}

	@Override
	protected final void resolveAgainst(List<Gesture> gestures) {
		complete();
	}
	
	private boolean hasMoved() {
		float dx = currentPoint.x - downPoint.x;
		float dy = currentPoint.y - downPoint.y;
		// With density 2 the threshold is 20 px; a move of (12,16) has length 20 and does not
		// count.
		return (float) Math.sqrt(dx*dx + dy*dy) > (10 * slop);
	}

}
