package android.support.v4.e;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.widget.EdgeEffect;

/**
 * Forwards edge effect calls to {@link EdgeEffect} on API 14 and up, and does nothing below that.
 */
public final class a {
    static {
        // The implementation is chosen once per process, when the class is first loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            a = new b();
        } else {
            a = new a_2();
        }
    }

    private static c a;

    /** The platform edge effect on API 14 and up; null below that, where nothing uses it. */
    private final Object edgeEffect;

    public a(Context context) {
        edgeEffect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new EdgeEffect(context) : null;
    }

    /**
     * Edge effects are passed as Object, so these signatures never name EdgeEffect.
     */
    interface c {
        void a(Object edgeEffect, int width, int height);

        boolean a(Object edgeEffect);

        void b(Object edgeEffect);

        boolean a(Object edgeEffect, float deltaDistance);

        boolean a(Object edgeEffect, Canvas canvas);
    }

    /**
     * Below API 14 there is no effect: it always reports finished and never asks for another
     * frame.
     */
    static final class a_2 implements c {
        @Override
        public void a(Object edgeEffect, int width, int height) {};

        @Override
        public boolean a(Object edgeEffect) { return true; };

        @Override
        public void b(Object edgeEffect) {};

        @Override
        public boolean a(Object edgeEffect, float deltaDistance) { return false; }

        @Override
        public boolean a(Object edgeEffect, Canvas canvas) { return false; }
    }

    static final class b implements c {
        @Override
        public void a(Object edgeEffect, int width, int height) {
            ((EdgeEffect)edgeEffect).setSize(width, height);
        };

        @Override
        public boolean a(Object edgeEffect) {
            return ((EdgeEffect)edgeEffect).isFinished();
        };

        @Override
        public void b(Object edgeEffect) {
            ((EdgeEffect)edgeEffect).finish();
        };

        /**
         * onPull returns nothing, so every pull reports true.
         */
        @Override
        public boolean a(Object edgeEffect, float deltaDistance) {
            ((EdgeEffect)edgeEffect).onPull(deltaDistance);
            return true;
        }

        /**
         * Returns true while the effect still needs further frames drawn.
         */
        @Override
        public boolean a(Object edgeEffect, Canvas canvas) {
            return ((EdgeEffect)edgeEffect).draw(canvas);
        }
    }

    public final void a(int width, int height) {
        a.a(edgeEffect, width, height);
    }

    public final boolean a() {
        return a.a(edgeEffect);
    }

    public final void b() {
        a.b(edgeEffect);
    }

    public final boolean a(float deltaDistance) {
        return a.a(edgeEffect, deltaDistance);
    }

    public final boolean a(Canvas canvas) {
        return a.a(edgeEffect, canvas);
    }
}
