/*
 * Recognizes one discrete swipe with a set number of pointers, in a chosen direction or any of
 * four. Pointers may still be added before the gesture has begun; once it has, the start point is
 * reset, and each move compares the offset from it with 50 times the slop. A direction found on a
 * move makes the final lift mark the gesture RECOGNIZED; a lift without one, an extra pointer
 * after the start or a pointer lifted before a direction cancels it.
 */
package com.braririx.droidviewer.gesture;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public final class SwipeRecognizer extends Gesture {
    private int direction;
    private int detectedDirection;

    public SwipeRecognizer(View view, int touches, int direction) {
        super(view, touches);
        this.direction = direction;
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
    protected final void reset() {
        super.reset();
        // -1 means no direction found yet; ACTION_DOWN clears it the same way.
        detectedDirection = -1;
    }

    @Override
    protected final void onEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                handleEvent(event);
                state = GestureState.EXPECT;
                detectedDirection = -1;
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                if (state == GestureState.EXPECT && begun) {
                    handleEvent(event);
                    int dx = currentPoint.x - startPoint.x;
                    int dy = currentPoint.y - startPoint.y;
                    // Truncated: a slop of 2 gives 100, so the point must travel more than 100
                    // from startPoint.
                    int threshold = (int) (slop * 50f);
                    // Directions: -1 any, 0 left, 1 right, 2 up, 3 down
                    if (direction == -1
                            || direction == 0) {
                        // Checks run left, right, up, down and each return skips the rest, so with
                        // direction -1 a diagonal move past both thresholds counts as horizontal.
                        if (dx < -threshold) {
                            detectedDirection = 0;
                            return;
                        }
                    }
                    if (direction == -1
                            || direction == 1) {
                        if (dx > threshold) {
                            detectedDirection = 1;
                            return;
                        }
                    }
                    if (direction == -1
                            || direction == 2) {
                        if (dy < -threshold) {
                            detectedDirection = 2;
                            return;
                        }
                    }
                    if (direction == -1
                            || direction == 3) {
                        if (dy > threshold) {
                            detectedDirection = 3;
                            return;
                        }
                    }
                }
            }
            break;

            case MotionEvent.ACTION_UP: {
                // Recognize the gesture on up only once a direction was detected
                if (detectedDirection != -1) {
                    handleEvent(event);
                    state = GestureState.RECOGNIZED;
                    return;
                }
                cancel();
            }
            break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                if (state == GestureState.EXPECT) {
                    if (!begun) {
                        handleEvent(event);
                        if (begun) {
                            // Displacement is then measured from currentPoint as it stands once
                            // every required pointer is down, not from where the first pointer
                            // landed.
                            startPoint.set(currentPoint.x, currentPoint.y);
                        }
                        return;
                    }
                    cancel();
                }
            }
            break;

            case MotionEvent.ACTION_POINTER_UP: {
                if (state == GestureState.EXPECT && detectedDirection == -1) {
                    cancel();
                }
            }
            break;
        }
    }
    
    @Override
    protected final void resolveAgainst(final List<Gesture> gestures) {
        // Always fails when asked to resolve against the other gestures.
        fail();
    }
}
