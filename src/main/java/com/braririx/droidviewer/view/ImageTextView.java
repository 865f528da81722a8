/*
 * Draws a slider indicator's bitmap, scaled by the page engine, with an optional text label over
 * the indicator's frame. The constructor applies the indicator's zoom and tries to load the bitmap
 * at once. If no bitmap is available yet, it subscribes to "imageLoaded" events, so the shared
 * task can call loadBitmap(true) for the matching image and then unsubscribe. onMeasure sizes the
 * view from the scaled bitmap, or else from the scaled frame. onDraw stretches the bitmap over
 * that size and draws the label, keeping its text layout until setLabel changes the text.
 */
package com.braririx.droidviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.view.View;

import com.braririx.droidviewer.cache.AssetCache;
import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.SliderIndicator;
import com.braririx.droidviewer.element.TextStyle;
import com.braririx.droidviewer.event.Event;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.event.EventTask;
import com.braririx.droidviewer.util.UiResources;

public final class ImageTextView extends View {
	
	private final SliderIndicator item;

	private Bitmap bitmap;
	private String label;

	private Layout textLayout;

	private final Rect destRect = new Rect();
	private Rect sourceRect;

	private final Rect textBounds = new Rect();
	
	public ImageTextView(Context context, SliderIndicator item) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		
		this.item = item;

		// Zoom is applied only when it differs from 1. On Honeycomb and later the view's own scale
		// properties are used; older versions pass the same factor to both calls on com.b.c.a.a
		// instead.
		final float zoom = item.getZoom();
		if(zoom != 1f) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setScaleX(zoom);
				setScaleY(zoom);
			}
			else {
				com.b.c.a.a animator = com.b.c.a.a.a(this);
				animator.g(zoom);
				animator.h(zoom);
			}
		}
		
		loadBitmap(false);
		// The listener is registered only when the synchronous load found nothing. It stays
		// registered until an event for this indicator's image arrives.
		if(bitmap == null) {
			EventBus.register("imageLoaded", null, this, imageLoadedAction);
		}
	}
	
	protected SliderIndicator getItem() {
		return item;
	}
	
	/**
	 * Positions the view at x,y using its own measured size. forceLayout makes the following
	 * measure pass run even if nothing changed. The 0,0 specs are ignored, because onMeasure sizes
	 * purely from the bitmap or frame.
	 */
	protected void placeAt(int x, int y) {
		forceLayout();
		measure(0, 0);
		layout(x, y, x + getMeasuredWidth(), y + getMeasuredHeight());
	}
	
	/**
	 * Does nothing without an item, or when its theme has no text paint. An equal string is also
	 * ignored so it does not cause a redraw. Clearing textLayout makes onDraw build a fresh layout
	 * for the new text.
	 */
	public void setLabel(String text) {
		final Element e = item;
		if(e == null) return;
		final TextStyle style = e.getTheme();
		if(style != null && style.getTextPaint() != null && (label == null || !label.equals(text))) {
			label = text;
			textLayout = null;
			invalidate();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The bitmap's pixel size goes through the engine's scalePixels. If that doubled values, a
		// 40x20 bitmap would measure 80x40.
		if(bitmap != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			if(item != null) {
				GuiEngine engine = item.getPage();
				if(engine != null) {
					width = engine.scalePixels(width);
					height = engine.scalePixels(height);
				}
			}
			setMeasuredDimension(width, height);
		}
		else if(item != null) {
			Rect bounds = item.getFrame();
			GuiEngine engine = item.getPage();
			// A frame with zero width or height measures 0x0, and onDraw then returns without
			// drawing.
			if(engine != null && bounds.width() != 0 && bounds.height() != 0) {
				int width = engine.scalePixels(bounds.width());
				int height = engine.scalePixels(bounds.height());
				setMeasuredDimension(width, height);
			}
			else setMeasuredDimension(0, 0);
		}
	}

	// Retries loading the bitmap once the image it waits for has been loaded
	private static final EventTask imageLoadedAction = new EventTask() {
		@Override
		public void run() {
			// The event source is the view that registered. The payload is the cache entry that
			// finished loading. Entries for other images are ignored and the registration remains.
			Event e = getEvent();
			ImageTextView itv = (ImageTextView)e.getSource();
			SliderIndicator indicator = itv.item;
			if(indicator == null) return;
			String name = indicator.getName();
			if(name == null) return;
			AssetCache.CacheEntry entry = (AssetCache.CacheEntry)e.getPayload();
			if(entry.source.equals(name)) {
				itv.loadBitmap(true);
				EventBus.unregister(e.getName(), itv);
			}
		}
	};

	/**
	 * Once a bitmap is held this is a no-op. With updateBounds, the current left/top is treated as
	 * a centre point and shifted by the scaled indicator offset. Example: left 100, scaled width
	 * 40, offset.x 0 gives left 80 and right 120.
	 */
	private void loadBitmap(boolean updateBounds) {
		if(bitmap == null) {

			final SliderIndicator e = this.item;
			if(e == null) return;

			final GuiEngine engine = e.getPage();
			if(engine == null) return;

			bitmap = engine.loadBitmap(e.getName(), true, e);
			if(bitmap != null) {
				int width = engine.scalePixels(bitmap.getWidth());
				int height = engine.scalePixels(bitmap.getHeight());
				setMeasuredDimension(width, height);
				if(updateBounds) {
					int left = getLeft() - width / 2 + engine.scalePixels(e.getOffset().x);
					int top = getTop() - height / 2 + engine.scalePixels(e.getOffset().y);
					layout(left, top, left + width, top + height);
				}
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		final SliderIndicator e = this.item;
		if(e == null) return;
		
		final int width = getMeasuredWidth();
		final int height = getMeasuredHeight();
		
		if(width == 0 || height == 0) {
			return;
		}
		
		// The destination rect is reset only when the measured size changes, so repeated draws
		// reuse it.
		if(destRect.width() != width || destRect.height() != height) {
			destRect.set(0, 0, width, height);
		}
		
		if(bitmap != null) {
			// The source rect covers the whole bitmap and is built once on first draw.
			if(sourceRect == null) {
				sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			}
			canvas.drawBitmap(bitmap, sourceRect, destRect, item.getPage().getBitmapPaint());
		}
		
		if(label != null) {
			// The label box is the indicator's frame scaled in place by the engine. drawText
			// returns the layout it used, and that layout is kept for the next draw.
			textBounds.set(e.getFrame());
			GuiEngine page = e.getPage();
			if(page != null) {
				page.scaleRect(textBounds);
			}
			textLayout = UiResources.drawText(canvas, textLayout, label, textBounds, e.getTheme(), true);
		}
	}
}
