/*
 * Counts quick taps with a set number of pointers and becomes RECOGNIZED when the required count
 * is reached. Each down must come within 400 ms of the previous down, every pointer must stay
 * within 20 times the slop and each press must pass isDurationValid; any breach cancels and zeroes
 * the count. When resolving, a tap waits 400 ms if a TapRecognizer needing more taps is still
 * expecting, giving that one the chance to finish first.
 */
package com.braririx.droidviewer.gesture;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public class TapRecognizer extends Gesture {
    protected final int requiredTaps;
    private int tapCount;
    private long lastTapTime;

    public TapRecognizer(View view, int touches, int taps) {
        super(view, touches);
        requiredTaps = taps;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public final boolean isContinuous() {
        return false;
    }

    @Override
    public final void cancel() {
        super.cancel();
        // Zeroing here and in fail() makes the next down start a fresh sequence.
        tapCount = 0;
        lastTapTime = 0;
    }

    @Override
    protected final void fail() {
        super.fail();
        tapCount = 0;
        lastTapTime = 0;
    }

    @Override
    protected final void onEvent(MotionEvent event) {
        event.getActionMasked();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (state != GestureState.WAIT) {
                    // A pointer beyond requiredPointers cancels the attempt rather than being
                    // ignored.
                    if (pointers.size() < requiredPointers) {
                        handleEvent(event);
                    } else {
                        cancel();
                    }
                }
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                if (state != GestureState.WAIT) {
                    handleEvent(event);
                    // Cancel if any pointer drifts too far
                    for (TapRecognizer.Pointer pointer : pointers) {
                        // Truncated limit: a slop of 1.5 allows a drift of up to 30.
                        if (pointer.getDistance() > (int) (20f * slop)) {
                            cancel();
                            break;
                        }
                    }
                }
            }
            break;

            case MotionEvent.ACTION_DOWN: {
                // The gap runs from down to down: for a double tap, a second down 300 ms after the
                // first continues the count, one at 450 ms cancels.
                final long now = System.currentTimeMillis();
                // If all taps were already counted or the next tap is late, cancel
                if ((state == GestureState.EXPECT
                        || state == GestureState.RECOGNIZED)
                        && (tapCount == requiredTaps
                        || now - lastTapTime > 400)) {
                    cancel();
                } else {
                    lastTapTime = now;
                    handleEvent(event);
                    state = GestureState.EXPECT;
                }
            }
            break;

            case MotionEvent.ACTION_POINTER_UP: {
                if (state != GestureState.WAIT) {
                    handleEvent(event);
                    if (!begun) {
                        cancel();
                    }
                }
            }
            break;

            case MotionEvent.ACTION_UP: {
                if (state != GestureState.WAIT) {
                    handleEvent(event);
                    if (begun) {
                        if (isDurationValid()) {
                            tapCount++;
                            if (tapCount == requiredTaps) {
                                state = GestureState.RECOGNIZED;
                            } else {
                                // Reset for next tap
                                reset();
                                // EXPECT is set after reset() so the next down is held to the 400
                                // ms window; tapCount is private here, so reset() leaves the
                                // count.
                                state = GestureState.EXPECT;
                            }
                        } else {
                            // A press too long for a tap ends the attempt, with its taps
                            cancel();
                        }
                    } else {
                        cancel();
                    }
                }
            }
            break;
        }
    }

    protected boolean isDurationValid() {
        // Only short touches count as taps
        return maxDuration < 500;
    }
    
    @Override
    protected void resolveAgainst(final List<Gesture> gestures) {
        // Wait if another tap gesture that requires more taps than this one
        // is still expecting input
        boolean requiresMore = false;
        for (Gesture gesture : gestures) {
            // Only another TapRecognizer still in EXPECT with a larger requiredTaps causes a wait.
            if (gesture instanceof TapRecognizer
                    && gesture.state == GestureState.EXPECT
                    && ((TapRecognizer) gesture).requiredTaps > requiredTaps) {
                requiresMore = true;
                break;
            }
        }
        
        if (requiresMore) {
            // Delay check until a time when multi-taps
            // can definitely be recognized
            Handler handler = getView().getHandler();
            // A View not attached to a window has no Handler; then nothing is posted and run() is
            // not called.
            if (handler != null) {
                handler.postDelayed(this, 400);
            }
        } else {
            // If no gestures remain that require further taps,
            // then immediately begin recognizing this gesture
            TapRecognizer.this.run();
        }
    }
}
