package com.braririx.droidviewer.gesture;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.List;

public final class RotateRecognizer extends Gesture {
    private Point lastVector = new Point();
    private float totalRotation;
    private float angleDelta;

    public RotateRecognizer(View view) {
        // The literal 2 is passed where the other recognizers take touches.
        super(view, 2);
    }

    @Override
    public final VelocityTracker getVelocityTracker() {
        // This recognizer provides no velocity tracker, so callers must handle null.
        return null;
    }

    @Override
    public final boolean isContinuous() {
        return true;
    }


    public final float getRotation() {
        // Returns the accumulated angle in radians, including the step that moved the gesture to
        // START.
        return totalRotation;
    }

    @Override
    protected final void onEvent(MotionEvent event) {
        boolean shouldRecognize = false;

        if (state == GestureState.START) {
            state = GestureState.TRACK;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                handleEvent(event);
                state = GestureState.EXPECT;
            }
            break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                if (state == GestureState.WAIT) {
                    return;
                }
                // Don't monitor more than the maximum number of pointers
                if (pointers.size() < requiredPointers) {
                    handleEvent(event);

                    // The reference vector is taken each time the second pointer arrives, and the
                    // total restarts at 0 for each new gesture.
                    if (begun) {
                        // Set lastVector to the offset of the first pointer from the current point
                        final RotateRecognizer.Pointer pointer = pointers.get(0);
                        lastVector.set(pointer.getCurrentX()
                                        - currentPoint.x,
                                pointer.getCurrentY()
                                        - currentPoint.y);
                        if (state == GestureState.EXPECT) {
                            totalRotation = 0;
                        }
                    }
                }
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                if (state == GestureState.WAIT) {
                    return;
                }
                handleEvent(event);
                // Only both pointers turn the gesture; one left down after a lift has no offset
                // from their centre.
                if (pointers.size() == requiredPointers &&
                        (state == GestureState.TRACK
                                || (state == GestureState.EXPECT && begun))) {
                    // The thresholds are in radians, as returned by atan2. The larger one only
                    // gates starting; once tracking, smaller turns are reported.
                    final double threshold = state == GestureState.TRACK
                            ? 0.0523598776 : 0.174532925;
                    // Angle change of the first pointer's offset since the last recorded vector,
                    // taken into -pi..pi so that crossing the direction of atan2's cut adds no turn
                    final RotateRecognizer.Pointer pointer = pointers.get(0);
                    final double angle = Math.IEEEremainder(Math.atan2(
                            pointer.getCurrentY() - currentPoint.y,
                            pointer.getCurrentX() - currentPoint.x) -
                            Math.atan2(lastVector.y, lastVector.x), 2 * Math.PI);
                    // lastVector moves only when the threshold is crossed. Sub-threshold turns
                    // therefore add up across events until they exceed it, and none are lost.
                    if (Math.abs(angle) > threshold) {
                        lastVector.set(pointer.getCurrentX() - currentPoint.x,
                                pointer.getCurrentY() - currentPoint.y);
                        angleDelta = (float) angle;
                        totalRotation += angleDelta;
                        // The step that starts the gesture is added to totalRotation but not
                        // reported; reporting begins in TRACK.
                        if (state == GestureState.EXPECT) {
                            state = GestureState.START;
                        } else {
                            shouldRecognize = true;
                        }
                    }
                }
            }
            break;

            case MotionEvent.ACTION_UP: {
                if (state == GestureState.WAIT) {
                    return;
                }
                handleEvent(event);
                if (state == GestureState.TRACK) {
                    state = GestureState.END;
                    shouldRecognize = true;
                }
            }
            break;

            case MotionEvent.ACTION_POINTER_UP: {
                if (state == GestureState.WAIT) {
                    return;
                }
                handleEvent(event);
            }
            break;

            case MotionEvent.ACTION_CANCEL: {
                if (state == GestureState.TRACK) {
                    state = GestureState.END;
                    shouldRecognize = true;
                }
            }
            break;
        }

        if (shouldRecognize) {
            downPoint.set(currentPoint.x, currentPoint.y);
            downRect.set(currentRect);
            complete();
        }
    }
    
    @Override
    protected final void resolveAgainst(List<Gesture> gestures) {
        // Rotation gestures require no other conditions to be met, so jump
        // straight to recognition
        complete();
    }
}
