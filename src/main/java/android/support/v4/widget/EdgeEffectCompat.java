/*
 * Gives callers one overscroll-glow API on every API level. Each instance holds its own
 * EdgeEffect, or null, and every public method hands that object to the shared static IMPL. IMPL
 * is chosen when the class loads. On API 14 and up IMPL casts the object and forwards the call.
 * Below that, the base implementation never touches the object, so the null is never dereferenced.
 * Callers size the effect with setSize, feed drags to onPull, and keep drawing while draw returns
 * true.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.widget.EdgeEffect;

/**
 * Forwards edge effect calls to {@link EdgeEffect} on API 14 and up, and does nothing below that.
 */
public final class EdgeEffectCompat {
    static {
        // The implementation is chosen once per process, when the class is first loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // IMPL is assigned here even though its declaration comes later. The declaration has
            // no initializer, so the value set here is kept.
            IMPL = new EdgeEffectIcsImpl();
        } else {
            IMPL = new BaseEdgeEffectImpl();
        }
    }

    private static EdgeEffectImpl IMPL;

    /** The platform edge effect on API 14 and up; null below that, where nothing uses it. */
    private final Object edgeEffect;

    public EdgeEffectCompat(Context context) {
        // Uses the same API check as the static block. The object exists exactly when the ICS
        // implementation is the one that will cast it, so the cast never sees null.
        edgeEffect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new EdgeEffect(context) : null;
    }

    /**
     * Edge effects are passed as Object, so these signatures never name EdgeEffect.
     */
    interface EdgeEffectImpl {
        void setSize(Object edgeEffect, int width, int height);

        boolean isFinished(Object edgeEffect);

        void finish(Object edgeEffect);

        boolean onPull(Object edgeEffect, float deltaDistance);

        boolean draw(Object edgeEffect, Canvas canvas);
    }

    /**
     * Below API 14 there is no effect: it always reports finished and never asks for another
     * frame.
     */
    static final class BaseEdgeEffectImpl implements EdgeEffectImpl {
        @Override
        public void setSize(Object edgeEffect, int width, int height) {};

        @Override
        public boolean isFinished(Object edgeEffect) { return true; };

        @Override
        public void finish(Object edgeEffect) {};

        /**
         * False tells the caller that the pull changed nothing to draw.
         */
        @Override
        public boolean onPull(Object edgeEffect, float deltaDistance) { return false; }

        @Override
        public boolean draw(Object edgeEffect, Canvas canvas) { return false; }
    }

    static final class EdgeEffectIcsImpl implements EdgeEffectImpl {
        @Override
        public void setSize(Object edgeEffect, int width, int height) {
            ((EdgeEffect)edgeEffect).setSize(width, height);
        };

        @Override
        public boolean isFinished(Object edgeEffect) {
            return ((EdgeEffect)edgeEffect).isFinished();
        };

        @Override
        public void finish(Object edgeEffect) {
            ((EdgeEffect)edgeEffect).finish();
        };

        /**
         * onPull returns nothing, so every pull reports true.
         */
        @Override
        public boolean onPull(Object edgeEffect, float deltaDistance) {
            ((EdgeEffect)edgeEffect).onPull(deltaDistance);
            return true;
        }

        /**
         * Returns true while the effect still needs further frames drawn.
         */
        @Override
        public boolean draw(Object edgeEffect, Canvas canvas) {
            return ((EdgeEffect)edgeEffect).draw(canvas);
        }
    }

    /**
     * Every wrapper passes this instance's own effect. All instances share the single IMPL but
     * keep separate effect state.
     */
    public final void setSize(int width, int height) {
        IMPL.setSize(edgeEffect, width, height);
    }

    public final boolean isFinished() {
        return IMPL.isFinished(edgeEffect);
    }

    public final void finish() {
        IMPL.finish(edgeEffect);
    }

    public final boolean onPull(float deltaDistance) {
        return IMPL.onPull(edgeEffect, deltaDistance);
    }

    /**
     * On API 14 and up this draws onto canvas. Below that nothing is drawn, and the false result
     * ends the caller's redraw loop.
     */
    public final boolean draw(Canvas canvas) {
        return IMPL.draw(edgeEffect, canvas);
    }
}
