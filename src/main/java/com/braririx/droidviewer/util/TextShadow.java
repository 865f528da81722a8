/*
 * Immutable value holding a text shadow's color, x and y offsets and blur; the no-argument
 * constructor sets all four fields to zero.
 */
package com.braririx.droidviewer.util;

public final class TextShadow
{
    public final int color;
    public final int dx, dy;

    /** Shadow blur. */
	public final float blur;

    /** Default constructor creating a shadow with no effect. */
    public TextShadow()
    {
        color = 0;
        dx = 0;
        dy = 0;
        blur = 0.0f;
    }

    public TextShadow(int color, int dx, int dy, float blur)
    {
        this.color = color;
        this.dx = dx;
        this.dy = dy;
        this.blur = blur;
    }

    @Override
    public final String toString()
    {
        // Color prints as eight zero-padded hex digits, so 0x80FF0000 shows as #80ff0000; blur
        // prints with two decimals.
        return String.format("<TextShadow color=#%08x dx=%d dy=%d blur=%.2f>", color, dx, dy, blur);
    }
}
