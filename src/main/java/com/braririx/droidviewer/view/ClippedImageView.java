package com.braririx.droidviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.braririx.droidviewer.cache.AssetCache.CacheEntry;
import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.GaugeElement;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.TextStyle;
import com.braririx.droidviewer.event.Event;
import com.braririx.droidviewer.util.TextUtils;

/**
 * Draws a base image with an overlay portion above it. The clip image's width/height will never
 * exceed the corresponding frame dimension. Background images are scaled up or down to match
 * the frame's exact dimensions.
 */
public class ClippedImageView extends ComponentView {
	private TextStyle baseImage;
	private TextStyle clipImage;

	public ClippedImageView(Context context, Element component) {
		super(context, component);
	}

	protected boolean showsValue() {
		// The clip overlay is drawn only when a join number is set.
		return component != null && component.getJoinNumber() != 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final Element component = this.component;
		if (component == null || (clipImage == null && baseImage == null)) return;

		final GuiEngine page = component.getPage();
		if (page == null) return;

		// base image will always stretch to full bounds; clip image will reflect current value
		// using a crop operation
		final Rect frame = renderState.frame;
		// r serves three roles in turn: the full bounds for the base image, then the clip rect,
		// then the frame size.
		final Rect r = getBounds();
		Bitmap img;
		final Rect dst = new Rect();
		final Paint paint = page.getImagePaint();

		if (baseImage != null && (img = baseImage.getBackgroundImage(component)) != null) {
			dst.right = img.getWidth();
			dst.bottom = img.getHeight();
			canvas.drawBitmap(img, dst, r, paint);
		}

		if (clipImage != null && showsValue() && (img = clipImage.getBackgroundImage(component)) != null) {
			final GaugeElement gauge = (GaugeElement)component;
			// Example: a value of 32768 on a 200-wide frame gives 0.50000763, which floors to a
			// 100 px clip. The min() caps values above 65535 at the frame size.
			final float value = (float)TextUtils.parseDouble(component.getValue()) / 65535f; // normalise joins ramp 0-65535 -> 0-1
			final boolean inverted = gauge.isInverted();
			final boolean horizontal = gauge.isHorizontal();

			// generate the clip rect based on value, clamped to the frame dimension
			if (horizontal) {
				r.right = (int)Math.min(Math.floor(frame.width() * value), frame.width());
				// An inverted horizontal gauge fills from the right edge.
				if (inverted) r.offset(frame.width() - r.width(), 0);
			} else {
				r.bottom = (int)Math.min(Math.floor(frame.height() * value), frame.height());
				// anchor to the bottom unless inverted
				if (!inverted) r.offset(0, frame.height() - r.height());
			}

			// clip the floating image before drawing at the local bounds
			canvas.save();
			canvas.clipRect(r);

			// draw entire image then trim it
			dst.right = img.getWidth();
			dst.bottom = img.getHeight();
			// The image is drawn over the whole frame, so the clip reveals part of it without
			// squashing it.
			r.set(0, 0, frame.width(), frame.height());
			canvas.drawBitmap(img, dst, r, paint);

			canvas.restore(); // remove clipping
		}

		// debug
		final Paint debugPaint = page.getDebugPaint();
		if (debugPaint != null) {
			r.set(0, 0, r.width() - 1, r.height() - 1);
			canvas.drawRect(r, debugPaint);
		}
	}

	@Override
	public final void setRenderTheme(TextStyle theme) {
		// Both are cleared first, so a null theme or component leaves no stale images.
		baseImage = clipImage = null;
		super.setRenderTheme(theme);
		if (component != null && theme != null) {
			clipImage = component.getPage().findTheme(theme.getName(), 1);
			baseImage = component.getPage().findTheme(theme.getName(), 0);
			scheduleImageLoad();
		}
	}

	@Override
	protected final boolean hasImage() {
		final Element elem = component; // cache for thread-safety
		// This is true while an image URL is set but its bitmap is not yet available, so the view
		// keeps listening for loads.
		return (clipImage != null && clipImage.getBackgroundImageUrl() != null && clipImage.getBackgroundImage(elem) == null) ||
				(baseImage != null && baseImage.getBackgroundImageUrl() != null && baseImage.getBackgroundImage(elem) == null) ||
				super.hasImage();
	}

	@Override
	protected final void onImageLoaded(Event ev) {
		// the base image is only checked if the clip image didn't match
		if (getRenderTheme() != null) {
			final String url = ((CacheEntry)ev.getPayload()).source;
			if (!invalidateIfMatches(url, clipImage)) invalidateIfMatches(url, baseImage);
		}
	}
}
