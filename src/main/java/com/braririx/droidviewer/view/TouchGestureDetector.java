/*
 * Sits between raw touch events and a view to separate one-axis scrolls and flings from taps. A
 * down event is held back for 250 ms. A scroll that starts in that time cancels it, so the view
 * never sees it, while a tap or long press forwards it before later events. Moves beyond the touch
 * slop become listener scroll deltas, and a release after scrolling can become a fling. Once a
 * cancel has been sent, the view receives nothing more of that gesture, and the listener gets
 * onIdle at its end.
 */
package com.braririx.droidviewer.view;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;

/**
 * Detects scroll and fling gestures along one axis and forwards the remaining
 * touch events to the underlying view.
 */
public final class TouchGestureDetector {
    /**
     * A weak reference, so the detector does not keep the view alive.
     */
    private final WeakReference<View> viewRef;
    private final DataListView.GestureListener listener;

    private final boolean horizontal;

    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private float downX;
    private float downY;

    private VelocityTracker velocityTracker;
    private Runnable pendingDownRunnable;
    /**
     * A copy of the last down event, kept for the delayed forward, the synthetic cancel and
     * onFling. It is recycled when the next down replaces it.
     */
    private MotionEvent downEvent;

    private boolean tracking;
    /**
     * pendingTap is true from the down until the first move past the slop. cancelSent is true once
     * the view has been told to cancel. downSent is true once the held down has reached the view.
     */
    private boolean pendingTap;
    private boolean cancelSent;
    private boolean downSent;

    private boolean dispatching;

    /**
     * Creates and configures a new TouchGestureDetector instance.
     *
     * @param view The view for communicating with the message queue.
     * @param listener Sink for events of interest.
     * @param horizontal Whether this is an horizontal or vertical gesture detector.
     */
    public TouchGestureDetector(View view, DataListView.GestureListener listener, boolean horizontal) {
        viewRef = new WeakReference<View>(view);
        this.listener = listener;
        this.horizontal = horizontal;

        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * True only while an event is being forwarded to the view, including the nested forward of a
     * held-back down event.
     */
    public boolean isDispatching() {
        return dispatching;
    }

    public boolean isTracking() {
        return tracking;
    }

    private boolean dispatchToView(MotionEvent event)
    {
        dispatching = true;
        boolean result = false;

        try {
            View view = viewRef.get();
            // Forwarding anything first fires a pending long press, so the view gets the stored
            // down event before this one. A missing view or handler ends in the catch and returns
            // false. That nested forward clears the flag, so it is set again for this event.
            if (pendingDownRunnable != null) {
                view.getHandler().removeCallbacks(pendingDownRunnable);
                pendingDownRunnable.run();
                dispatching = true;
            }
            result = view.dispatchTouchEvent(event);
        } catch (Exception e) {
            // Ignored
        }

        dispatching = false;
        return result;
    }

    private void sendCancel(MotionEvent triggerEvent) {
        // The view gets a cancel only if it already received the down. Otherwise, the held down is
        // simply dropped.
        if (downSent) {
            MotionEvent cancel = MotionEvent.obtain(downEvent.getDownTime(), triggerEvent.getEventTime(),
                    MotionEvent.ACTION_CANCEL, downEvent.getX(), downEvent.getY(), 0);

            dispatchToView(cancel);
            cancel.recycle();
        } else if (pendingDownRunnable != null) {
            viewRef.get().getHandler().removeCallbacks(pendingDownRunnable);
            pendingDownRunnable = null;
        }

        cancelSent = true;
    }

    public boolean onTouchEvent(final MotionEvent event) {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        // With no gesture in progress, events other than a down pass straight to the view.
        if (!tracking && (action != MotionEvent.ACTION_DOWN))
            return dispatchToView(event);

        final float eventY = event.getY();
        final float eventX = event.getX();

        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();

        velocityTracker.addMovement(event);
        boolean handled = true;
        float scrollX;
        float scrollY;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                cancelSent = false;
                downX = eventX;
                downY = eventY;

                if (downEvent != null)
                    downEvent.recycle();

                downEvent = MotionEvent.obtain(event);

                pendingTap = true;
                tracking = true;
                downSent = false;

                listener.onDown(event);
                pendingDownRunnable = new Runnable() {
                    @Override public void run() {
                        pendingDownRunnable = null;
                        downSent = true;
                        dispatchToView(downEvent);
                    }
                };

                Handler handler = viewRef.get().getHandler();
                // The down reaches the view only after 250 ms, or earlier when another event is
                // forwarded first.
                handler.postDelayed(pendingDownRunnable, 250L);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (horizontal) {
                    // Deltas are measured from the last anchor along one axis only. For example,
                    // when vertical with downY 300 and a move to 280, scrollY is 20.
                    scrollX = downX - eventX;
                    scrollY = 0.0f;
                } else {
                    scrollX = 0.0f;
                    scrollY = downY - eventY;
                }

                if (pendingTap) {
                    int scrollVal = horizontal ? (int) scrollX : (int) scrollY;
                    // Within the slop, the gesture may still be a tap. In the example, 20 pixels
                    // against a slop of 16 starts the scroll: the view is cancelled, onScroll gets
                    // 0 and 20, and the anchor moves to 280.
                    if (Math.abs(scrollVal) > touchSlop) {
                        if (!cancelSent)
                            sendCancel(event);

                        handled = listener.onScroll(scrollX, scrollY);
                        downX = eventX;
                        downY = eventY;
                        pendingTap = false;
                    } else if (downSent && !cancelSent) {
                        handled = dispatchToView(event);
                    }
                } else if (Math.abs(scrollX + scrollY) >= 1) {
                    if (!cancelSent)
                        sendCancel(event);

                    handled = listener.onScroll(scrollX, scrollY);
                    downX = eventX;
                    downY = eventY;
                } else if (downSent && !cancelSent) {
                    handled = dispatchToView(event);
                }

                break;
            }

            case MotionEvent.ACTION_UP: {
                tracking = false;

                if (!pendingTap) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    // The velocities are stored in swapped variables and swapped back in the
                    // onFling call. As a result, onFling receives the x velocity and then the y
                    // velocity, with the inactive axis at zero.
                    scrollX = horizontal ? 0.0f : velocityTracker.getYVelocity();
                    scrollY = horizontal ? velocityTracker.getXVelocity() : 0.0f;

                    // A fling needs speed above the platform minimum, in pixels per second, capped
                    // at the maximum fling velocity.
                    if (Math.abs(scrollX + scrollY) > minFlingVelocity) {
                        if (!cancelSent)
                            sendCancel(event);

                        handled = listener.onFling(downEvent, event, scrollY, scrollX);
                    }
                }

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                // Without a cancel, the release goes to the view. A held down is forwarded first,
                // so a quick tap still arrives as a down followed by an up.
                if (!cancelSent) {
                    handled = dispatchToView(event);
                } else {
                    listener.onIdle();
                    cancelSent = false;
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL:
            // A second pointer ends tracking just like a cancel, and the event itself is forwarded
            // to the view.
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (cancelSent)
                    listener.onIdle();

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                tracking = false;
                pendingTap = false;
                cancelSent = false;
                handled = dispatchToView(event);
                break;
            }
        }

        return handled;
    }
}
