package com.braririx.droidviewer.gesture;

import android.os.Handler;
import android.view.View;

import java.util.List;

public final class LongPressGesture extends TapRecognizer {
	
	public LongPressGesture(View view, int minDuration, int taps, int pointers) {
		super(view, pointers, taps);
		minHoldDuration = minDuration;
	}
	
	@Override
	protected final boolean isDurationValid() {
		// minDuration is the shortest hold among the pointers, so every pointer must be held at
		// least minHoldDuration ms.
		return minDuration >= minHoldDuration;
	}
	
	@Override
	protected final void resolveAgainst(List<Gesture> gestures) {
		// wait for an expected long press with more taps, if any
		boolean found = false;
		for (Gesture g : gestures) {
			if (g instanceof LongPressGesture) {
				if (g.state == GestureState.EXPECT &&
						((LongPressGesture) g).requiredTaps > requiredTaps) {
					found = true;
					break;
				}
			}
		}
		if (found) {
			// start time out
			Handler h = getView().getHandler();
			if (h != null) {
				// Gives the longer long press 400 ms before this one fires. cancel() removes this
				// callback.
				h.postDelayed(this, 400);
			}
		} else {
			run();
		}
	}
	
	private int minHoldDuration;

}
