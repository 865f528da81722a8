/*
 * A mutable pair of int dimensions; the copy constructor copies the two values, so later changes
 * to either object leave the other unchanged, and src must not be null.
 */
package com.braririx.droidviewer.util;

/**
 * Width and height of a page layout or a view.
 */
public final class Size {
	public int width;
	public int height;

	public Size() {
	}

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public Size(Size src) {
		this(src.width, src.height);
	}
}
