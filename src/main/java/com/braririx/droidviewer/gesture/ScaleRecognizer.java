/*
 * Recognizes a continuous pinch by taking the span of the pointers' bounding rectangle as its
 * diagonal and reporting each span change or centre move larger than a slop. ACTION_DOWN puts it
 * in EXPECT, and once the required pointers are down and begun is set, the start rectangle fixes
 * initialSpan. A span change past touchSlop moves it to START, which the next event turns into
 * TRACK; from then on each reported step sets scaledDown, moves downPoint and previousSpan to the
 * current values and calls complete().
 */
package com.braririx.droidviewer.gesture;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public final class ScaleRecognizer extends Gesture {
    private float initialSpan;
    private float currentSpan;
    private float previousSpan;
    private boolean scaledDown;
    /**
     * Static, so the values from the latest setSlop call on any ScaleRecognizer apply to every
     * instance.
     */
    private static float touchSlop;
    private static float spanSlop;

    public ScaleRecognizer(View view, int touches) {
        super(view, touches);
    }

    @Override
    public final void setSlop(float slop) {
        super.setSlop(slop);
        // Both thresholds are truncated to whole numbers: a slop of 1.5 gives a touchSlop of 15
        // and a spanSlop of 7.
        touchSlop = (int) (slop * 10f);
        spanSlop = (int) (slop * 5f);
    }
    
    @Override
    public final boolean isContinuous() {
        return true;
    }
    
    @Override
    protected final boolean usesVelocity() {
        return true;
    }
    
    public final boolean isScaledDown() {
        return scaledDown;
    }
    
    public final float getInitialSpan() {
        return initialSpan;
    }

    public final float getScale() {
        // A span grown from 100 to 150 gives 1.5; values below 1 mean the pointers closed.
        return currentSpan / initialSpan;
    }
    
    @Override
    protected final void onEvent(MotionEvent event) {
        // START lasts one call, so whatever event follows the first span change is handled in
        // TRACK.
        if (state == GestureState.START) {
            state = GestureState.TRACK;
        }

        boolean shouldRecognize = false;
        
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

                    if (state == GestureState.EXPECT && begun) {
                        // Diagonal of the start rectangle: 60 by 80 gives a span of 100.
                        initialSpan = (float) Math.sqrt(
                                (startRect.width() * startRect.width())
                                        + (startRect.height() * startRect.height()));
                        // Coincident pointers give a zero span. The floor keeps the ratio in
                        // getScale finite.
                        if (initialSpan == 0) {
                            initialSpan = 1.0E-4f;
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
                // Recomputed on every move even when nothing is reported, so getScale follows the
                // pointers between reports.
                currentSpan = (float) Math.sqrt(
                        (currentRect.width() * currentRect.width())
                                + (currentRect.height() * currentRect.height()));
                if (state == GestureState.TRACK) {
                    // A step is reported when the span moved more than spanSlop since the last
                    // report, or else when the centre moved more than touchSlop from downPoint,
                    // which each report resets.
                    boolean span = Math
                            .abs(currentSpan - previousSpan) > spanSlop;
                    boolean translated = false;
                    if (!span) {
                        int dx = currentPoint.x - downPoint.x;
                        int dy = currentPoint.y - downPoint.y;
                        translated = (float) Math.sqrt((dx * dx) + (dy * dy)) > touchSlop;
                    }
                    shouldRecognize = span || translated;
                } else if (state == GestureState.EXPECT && begun) {
                    // Before tracking, both tests use the larger touchSlop and compare with the
                    // starting span and startPoint.
                    boolean span = Math.abs(currentSpan - initialSpan) > touchSlop;
                    boolean translated = false;
                    if (!span) {
                        int dx = currentPoint.x - startPoint.x;
                        int dy = currentPoint.y - startPoint.y;
                        translated = (float) Math.sqrt((dx * dx) + (dy * dy)) > touchSlop;
                    }
                    // A span change starts the gesture; a plain move is reported at once
                    shouldRecognize = translated;
                    if (span) {
                        state = GestureState.START;
                    }
                }
            }
            break;

            case MotionEvent.ACTION_UP: {
                if (state == GestureState.WAIT) {
                    return;
                }
                handleEvent(event);
                // Only a tracked gesture gets a final END report; a lift while still expecting
                // sends none.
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
            // Taken before previousSpan is overwritten below, or it would compare the span with
            // itself.
            scaledDown = currentSpan < previousSpan;
            downPoint.set(currentPoint.x, currentPoint.y);
            previousSpan = currentSpan;
            downRect.set(currentRect);
            complete();
        }
    }
    
    /**
     * Clears scaledDown before completing, so a recognition reached here reports no shrink
     * whatever earlier steps found.
     */
    @Override
    protected final void resolveAgainst(List<Gesture> gestures) {
        // Scale gestures require no other conditions to be met, so jump
        // straight to recognition
        scaledDown = false;
        complete();
    }
}
