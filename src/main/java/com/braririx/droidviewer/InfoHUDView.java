/*
 * Shows a loading panel with a message label and a progress bar, driven by GUI-load and
 * asset-preload events from the EventBus. Both construction paths inflate the panel's layout and
 * register the one static listener for six event names, with this view as the event source. The
 * listener updates the label and bar, then fades the view in on start or preload-progress events
 * and fades it out on end events. It runs that work at once if the view has no Handler or is
 * already on the Handler's thread, and otherwise posts it there. onDraw paints a translucent
 * rounded backing with a white outline behind the children.
 */
package com.braririx.droidviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.braririx.droidviewer.event.Event;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.event.EventTask;
import com.braririx.droidviewer.util.ParseUtils;
import com.braririx.droidviewer.util.UiResources;

import java.util.Map;

/**
 * Progress bar and text which shows GUI loading status
 */
public final class InfoHUDView extends FrameLayout {
	/**
	 * Shared by every instance; the view is recovered from the event source, so no per-instance
	 * listener object is kept. All three branches below do the same work and differ only in which
	 * thread runs it.
	 */
	private static final EventTask progressListener = new EventTask() {

		@Override
		public void run() {
			final InfoHUDView view = (InfoHUDView)getEvent().getSource();
			final Handler handler = view.getHandler();
			// With no Handler there is no looper thread to post to, so the update runs directly on
			// the calling thread.
			if(handler == null) {
				final String event = getEvent().getName();
				final Map<String,Object> extras = getEvent().getExtras();
				final TextView msgText = (TextView)view.findViewById(view.messageViewId);
				final ProgressBar progressBar = (ProgressBar)view.findViewById(view.progressBarId);
				// A missing message leaves the current text in place; a non-String value under
				// this key would fail the cast.
				final String message = (String)extras.get("message");
				if(message != null) {
					msgText.setText(message);
				}
				final Object progress = extras.get("progress");
				final Object progressMax = extras.get("progressMax");
				// The bar leaves indeterminate mode only when both values are present. The max is
				// set before the progress, so a progress of 40 with max 100 is not limited by an
				// older, smaller max.
				if(progress != null && progressMax != null) {
					progressBar.setIndeterminate(false);
					progressBar.setMax(ParseUtils.toInt(progressMax));
					progressBar.setProgress(ParseUtils.toInt(progress));
				}
				// guiLoadProgress matches neither list, so it only changes the text and bar and
				// never shows or hides the view.
				if(event.equals("guiStartLoad") || event.equals("assetsStartPreload") || event.equals("assetsPreloadProgress")) {
					view.setVisibleAnimated(true);
					view.invalidate();
				} else if(event.equals("guiEndLoad") || event.equals("assetsEndPreload")) {
					view.setVisibleAnimated(false);
				}
			} else {
				if(handler.getLooper().getThread() == Thread.currentThread()) {
					final String event = getEvent().getName();
					final Map<String,Object> extras = getEvent().getExtras();
					final TextView msgText = (TextView)view.findViewById(view.messageViewId);
					final ProgressBar progressBar = (ProgressBar)view.findViewById(view.progressBarId);
					final String message = (String)extras.get("message");
					if(message != null) {
						msgText.setText(message);
					}
					final Object progress = extras.get("progress");
					final Object progressMax = extras.get("progressMax");
					if(progress != null && progressMax != null) {
						progressBar.setIndeterminate(false);
						progressBar.setMax(ParseUtils.toInt(progressMax));
						progressBar.setProgress(ParseUtils.toInt(progress));
					}
					if(event.equals("guiStartLoad") || event.equals("assetsStartPreload") || event.equals("assetsPreloadProgress")) {
						view.setVisibleAnimated(true);
						view.invalidate();
					} else if(event.equals("guiEndLoad") || event.equals("assetsEndPreload")) {
						view.setVisibleAnimated(false);
					}
				} else {
					// The posted Runnable reads name and extras from an Event built now from the
					// current one, instead of calling getEvent() after this task has returned.
					final Event copy = new Event(getEvent());
					handler.post(new Runnable() {
						@Override
						public void run() {
							final String event = copy.getName();
							final Map<String,Object> extras = copy.getExtras();
							final TextView msgText = (TextView)view.findViewById(view.messageViewId);
							final ProgressBar progressBar = (ProgressBar)view.findViewById(view.progressBarId);
							final String message = (String)extras.get("message");
							if(message != null) {
								msgText.setText(message);
							}
							final Object progress = extras.get("progress");
							final Object progressMax = extras.get("progressMax");
							if(progress != null && progressMax != null) {
								progressBar.setIndeterminate(false);
								progressBar.setMax(ParseUtils.toInt(progressMax));
								progressBar.setProgress(ParseUtils.toInt(progress));
							}
							if(event.equals("guiStartLoad") || event.equals("assetsStartPreload") || event.equals("assetsPreloadProgress")) {
								view.setVisibleAnimated(true);
								view.invalidate();
							} else if(event.equals("guiEndLoad") || event.equals("assetsEndPreload")) {
								view.setVisibleAnimated(false);
							}
						}
					});
				}
			}
		}
	};

	/**
	 * Created lazily on the first onDraw and reused for every later draw.
	 */
	private Paint fillPaint;
	private Paint strokePaint;
	private final int progressBarId;
	private final int messageViewId;

	/**
	 * Code-created instances inflate at once and use the guiHud ids; the XML constructor below
	 * instead defers inflation to onFinishInflate and uses the hud ids.
	 */
	public InfoHUDView(Context context) {
		super(context);
		setBackgroundColor(0);
		progressBarId = UiResources.guiHudProgressId;
		messageViewId = UiResources.guiHudLabelId;
		View.inflate(getContext(), UiResources.guiHudLayout, this);
		registerEvents();
	}

	public InfoHUDView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressBarId = UiResources.hudProgressId;
		messageViewId = UiResources.hudLabelId;
	}

	/**
	 * Inflation and event registration happen here for views inflated from XML, after the
	 * framework has added the declared children.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setBackgroundColor(0);
		View.inflate(getContext(), UiResources.infoHudLayout, this);
		registerEvents();
	}

	private void registerEvents() {
		EventBus.register("guiStartLoad", null, this, progressListener);
		EventBus.register("guiLoadProgress", null, this, progressListener);
		EventBus.register("guiEndLoad", null, this, progressListener);
		EventBus.register("assetsStartPreload", null, this, progressListener);
		EventBus.register("assetsPreloadProgress", null, this, progressListener);
		EventBus.register("assetsEndPreload", null, this, progressListener);
	}

	/**
	 * Get alpha value
	 * @return Alpha value
	 */
	@Override
	public float getAlpha() {
		// Below Honeycomb the view is treated as fully opaque, which makes setVisibleAnimated rely
		// on visibility alone there.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? super.getAlpha() : 1.0f;
	}

	/**
	 * Set alpha value
	 * @param alpha Alpha value
	 */
	@Override
	public void setAlpha(float alpha) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setAlpha(alpha);
		}
	}

	/**
	 * A fade-out only animates alpha to 0 and leaves the view VISIBLE, so a later show starts from
	 * alpha 0 and animates 0 to 1. Showing from INVISIBLE first sets alpha to 0.01 and makes the
	 * view VISIBLE, then fades to 1 over 500 ms.
	 */
	private void setVisibleAnimated(boolean visible) {
		boolean hasAnimator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		// On Honeycomb and later a faded-out view counts as hidden even though its visibility is
		// still VISIBLE.
		boolean isVisible = (hasAnimator) ? (getVisibility() == View.VISIBLE && getAlpha() > 0.0f) : (getVisibility() == View.VISIBLE);
		if(visible && !isVisible) {
			if(hasAnimator) {
				float alpha = getAlpha();
				if(getVisibility() == View.INVISIBLE) {
					alpha = 0.01f;
					setAlpha(alpha);
					setVisibility(View.VISIBLE);
				}
				final ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", new float[]{alpha, 1.0f});
				anim.setDuration(500L);
				anim.start();
			} else {
				setVisibility(View.VISIBLE);
			}
			// Raises the panel above its siblings so a show is not covered by other children of
			// the parent.
			bringToFront();
		} else if(!visible && isVisible) {
			if(hasAnimator) {
				final ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", new float[]{getAlpha(), 0.0f});
				anim.setDuration(500L);
				anim.start();
			} else {
				setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int w = getWidth();
		final int h = getHeight();
		// fillPaint is created together with strokePaint, so checking one of them covers both.
		if(strokePaint == null) {
			fillPaint = new Paint();
			// Black at alpha 60 of 255, about 24 percent opacity.
			fillPaint.setColor(Color.argb(60,0,0,0));
			fillPaint.setAntiAlias(true);
			fillPaint.setStyle(Paint.Style.FILL);
			strokePaint = new Paint();
			strokePaint.setColor(Color.WHITE);
			strokePaint.setAntiAlias(true);
			strokePaint.setStrokeWidth(2.5f);
			strokePaint.setStyle(Paint.Style.STROKE);
		}
		final RectF fillRect = new RectF(1.0f, 1.0f, w - 1.0f, h - 1.0f);
		canvas.drawRoundRect(fillRect, 5.0f, 5.0f, fillPaint);
		// The stroke, 2.5 px wide and centred on a rectangle inset by 3 px, covers about 1.75 to
		// 4.25 px from each edge, so it stays inside the view and over the fill.
		final RectF strokeRect = new RectF(3.0f, 3.0f, w - 3.0f, h - 3.0f);
		canvas.drawRoundRect(strokeRect, 5.0f, 5.0f, strokePaint);
	}
}
