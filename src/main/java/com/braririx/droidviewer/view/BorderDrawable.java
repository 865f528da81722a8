/*
 * A background drawable that fills a rectangle with one colour and can stroke a border of a given
 * width and colour inside it. All values live in a BorderState that is shared through
 * getConstantState and copied by mutate. setAlpha scales the fill's alpha from the unchanged base
 * colour. EditTextView uses it as the text field background.
 */
package com.braririx.droidviewer.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Custom Drawable for rendering GUI component backgrounds/borders.
 */
public final class BorderDrawable extends Drawable {
    /**
     * Holds the drawable's values. baseColor keeps the colour as given, and color is that colour
     * with the current alpha applied.
     */
    static final class BorderState extends Drawable.ConstantState {
        int baseColor;
        int color;
        int strokeWidth;
        int strokeColor;
        int changingConfigs;

        /**
         * A null original leaves every value at zero, which draws nothing.
         */
        BorderState(BorderState orig) {
            if (orig != null) {
                baseColor = orig.baseColor;
                color = orig.color;
                strokeWidth = orig.strokeWidth;
                strokeColor = orig.strokeColor;
                changingConfigs = orig.changingConfigs;
            }
        }

        @Override public Drawable newDrawable() {
            return new BorderDrawable(this);
        }

        @Override public Drawable newDrawable(Resources res) {
            return new BorderDrawable(this);
        }

        @Override public int getChangingConfigurations() {
            return changingConfigs;
        }
    }

    private final Paint paint = new Paint();
    private boolean mutated;

    private BorderState state;

    private BorderDrawable(BorderState state) {
        this.state = new BorderState(state);
    }

    /**
     * Creates a new drawable with the stated values.
     *
     * @param fillColor   The fill color.
     * @param strokeWidth The stroke width.
     * @param strokeColor The stroke color.
     */
    public BorderDrawable(int fillColor, int strokeWidth, int strokeColor) {
        // The state starts with all values at zero, so only non-zero arguments change it and call
        // invalidateSelf.
        this((BorderState) null);

        if ((state.baseColor != fillColor) || (state.color != fillColor)) {
        	invalidateSelf();
            state.baseColor = state.color = fillColor;
        }

        if ((state.strokeWidth != strokeWidth) || (state.strokeColor != strokeColor)) {
        	invalidateSelf();
            state.strokeWidth = strokeWidth;
            state.strokeColor = strokeColor;
        }
    }

    @Override public final int getIntrinsicHeight() {
        Rect bounds = getBounds();
        return (bounds == null) ? super.getIntrinsicHeight() : bounds.height();
    }

    @Override public final int getIntrinsicWidth() {
        Rect bounds = getBounds();
        return (bounds == null) ? super.getIntrinsicWidth() : bounds.width();
    }

    @Override public final int getChangingConfigurations() {
        return super.getChangingConfigurations() | state.changingConfigs;
    }

    @Override public final Drawable mutate() {
        // The state is copied once, so later changes to this instance do not reach other drawables
        // that share the original state.
        if (!mutated && super.mutate() == this) {
            state = new BorderState(state);
            mutated = true;
        }

        return this;
    }

    @Override public final void draw(Canvas canvas) {
        // Drawing uses only the width and height of the bounds and starts at 0,0, so the bounds
        // are expected to sit at the origin.
        Rect rect = getBounds();
        int strokeWidth = state.strokeWidth;

        // Fill the rectangle.
        if ((state.color >>> 24) != 0) {
            paint.setColor(state.color);
            paint.setStyle(Paint.Style.FILL);

            // With a stroke, the fill is inset by the full stroke width. For example, with a width
            // of 4 on a 100x40 rectangle, the fill covers 4,4 to 96,36.
            if (strokeWidth == 0) {
                canvas.drawRect(rect, paint);
            } else {
                canvas.drawRect(strokeWidth, strokeWidth, rect.width() - strokeWidth, rect.height() - strokeWidth, paint);
            }
        }

        // Stroke the rectangle.
        if ((strokeWidth > 0) && (state.strokeColor != 0)) {
            paint.setColor(state.strokeColor);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);

            // The stroke is centred on a path inset by half its width, so it lies inside the
            // bounds. With a width of 4, the path runs from 2,2 to 98,38 and paints the outer 4
            // pixels.
            float pathInset = strokeWidth / 2.0f;
            canvas.drawRect(pathInset, pathInset, rect.width() - pathInset, rect.height() - pathInset, paint);
        }
    }

    @Override public final int getAlpha() {
        return state.color >>> 24;
    }

    @Override public final void setAlpha(int alpha) {
        // This maps 0..255 onto 0..256, so that 255 keeps the base alpha exactly. For example, 255
        // becomes 256, and 256 times 128 shifted right by 8 gives 128. An alpha of 128 becomes
        // 129, and 129 times 255 shifted right by 8 gives 128.
        alpha += alpha >> 7;

        int baseAlpha = state.baseColor >>> 24;
        int currentAlpha = (alpha * baseAlpha) >> 8;

        int curColor = state.color;
        // The red, green and blue parts always come from the base colour. Only the alpha is
        // replaced.
        state.color = (currentAlpha << 24) | ((state.baseColor << 8) >>> 8);

        if (curColor != state.color) {
            invalidateSelf();
        }
    }

    @Override public final void setColorFilter(ColorFilter cf) {
    }

    @Override public final int getOpacity() {
        // Opacity follows the current fill alpha: 0xff is opaque, 0 is transparent, and anything
        // else is translucent.
        switch (state.color >>> 24) {
            default:
                return PixelFormat.TRANSLUCENT;
            case 0xff:
                return PixelFormat.OPAQUE;
            case 0x0:
                return PixelFormat.TRANSPARENT;
        }
    }

    @Override public final ConstantState getConstantState() {
        // The state's configuration mask is refreshed before the state is handed out, so drawables
        // built from it report the same changes.
        state.changingConfigs = getChangingConfigurations();
        return state;
    }
}
