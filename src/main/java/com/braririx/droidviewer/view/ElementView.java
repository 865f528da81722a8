package com.braririx.droidviewer.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.braririx.droidviewer.cache.AssetCache.CacheEntry;
import com.braririx.droidviewer.transition.PageViewController;
import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.ElementState;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.TextStyle;
import com.braririx.droidviewer.event.Event;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.event.EventTask;
import com.braririx.droidviewer.property.PropertyChangeTask;
import com.braririx.droidviewer.util.WeakPropertyChangeSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for {@link Element} rendering.
 */
public class ElementView extends ViewGroup implements ElementHost, PropertyChangeListener {

	/**
	 * One shared task serves every view. It finds its view through the event source, so the event
	 * must come from the ElementView that registered it.
	 */
	private final static EventTask imageLoadedTask = new EventTask() {
		@Override
		public final void run() {
			final Event event = this.event;
			final ElementView view = (ElementView)event.getSource();
			view.onImageEvent(event);

			// cancel our subscription if the image is no longer being used
			if ( !view.hasImage() ) view.cancelImageLoad();
		}
	};

	/** The element that this view represents. */
	protected Element element;

	/** The current state of this view. */
	protected ElementState state;

	/** Is the view attached? */
	protected boolean attached;

	private Drawable background;
	private boolean imageListening;

	/**
	 * A null element leaves state null, so the view measures to 0x0 and stores no theme.
	 */
	public ElementView(Context context, Element element) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		setElement(element);
		if (element != null) setTheme(element.getTheme());
	}

	/**
	 * The default theme replaces the theme set by setElement. With a null element there is no
	 * state to hold it, so getTheme() still returns null.
	 */
	public ElementView(Context context, Element element, TextStyle defaultTheme) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		setElement(element);
		setTheme(defaultTheme);
	}

	/**
	 * Unbind the view and dispose of any resources.
	 */
	public void release() {
		// Children are copied first because removeAllViewsInLayout empties the child list. They
		// are released only after removal, last child first.
		final List<View> viewList = new ArrayList<View>(getChildCount());

		int idx = getChildCount();
		while (--idx >= 0) {
			viewList.add(getChildAt(idx));
		}

		removeAllViewsInLayout();

		for (View v : viewList) {
			if (v instanceof ElementView) {
				((ElementView)v).release();
			} else if (v instanceof ComponentView) {
				((ComponentView)v).dispose();
			}
		}

		// This also detaches the property listener from the element and drops state.
		setElement(null);

		EventBus.unregisterTarget(this);

		// remove any pending callbacks
		Handler h = getHandler();
		// getHandler() is null when the view is not attached, so pending posts are then left
		// alone. The handler is the window's, so only the posts that carry this view as their
		// token are removed.
		if (h != null) h.removeCallbacksAndMessages(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children get the parent's specs, but this view's own size comes only from the state
		// frame and ignores the specs.
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		final Element elem = element;
		final ElementState state = this.state;

		if (elem != null && state != null) {
			setMeasuredDimension(state.frame.width(), state.frame.height());
		} else {
			setMeasuredDimension(0, 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); ++i) {
			// only visible element hosts are laid out; anything else is ignored
			final View child = getChildAt(i);
			// Children that are GONE, or are not element hosts, keep whatever bounds they had
			// before.
			if (child.getVisibility() == View.GONE || !(child instanceof ElementHost)) continue;
			final ElementState cstate = ((ElementHost)child).getViewState();
			if (cstate != null) {
				Rect cframe = cstate.frame;
				child.layout(cframe.left, cframe.top, cframe.right, cframe.bottom);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// clear stale background
		if (background != null) {
			// The cached drawable was built for the old frame. Clearing it makes
			// updateBackground() rebuild it from the current local bounds.
			background = null;
			updateBackground();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		// This is set first because applyState() and scheduleImageLoad() act only on attached
		// views.
		attached = true;

		// handle gestures
		final Element elem = element;
		if (elem != null && elem.hasGestures()) {
			final PageViewController animator = getPageController();
			if (animator != null) {
				animator.addGestures(this, elem.getGestures());
			}
		}

		super.onAttachedToWindow();

		if ( elem != null ) {
			// The state is reloaded on every attach, so element changes made while detached take
			// effect. Reapplying the theme restores the background drawable that detach cleared.
			syncWithElement();
			final ElementState state = this.state;
			if ( state != null ) setTheme(state.theme);
			applyState();
			scheduleImageLoad();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// This is cleared first. With it false, applyState() takes the reset branch before
		// Honeycomb and does nothing from Honeycomb on.
		attached = false;

		final Element elem = element;
		if (elem != null && elem.hasGestures()) {
			final PageViewController animator = getPageController();
			if (animator != null) {
				animator.removeGestures(this);
			}
		}

		applyState(); // clear out any camera-based translations
		// Only the drawable is dropped. The cached background field is kept, so reattaching can
		// reuse it.
		setBackgroundDrawable(null); // release the background to save memory

		cancelImageLoad();

		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A visible element consumes every touch, even without a click listener, so touches never
		// fall through to views below.
		return blocksTouch() ? true : super.onTouchEvent(ev);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// don't send touches to views that are (nearly) fully transparent
		ElementState stateRef = this.state;
		// Returning false keeps the event from this view and all its children, so it can reach
		// views underneath.
		if ( stateRef != null && stateRef.opacity <= 0.01f ) return false;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean isOpaque() {
		final Element elem = element;
		boolean opaque = super.isOpaque();
		if (elem != null) {
			// without hardware acceleration, views on a preloading page are never opaque
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isHardwareAccelerated()) {
				final GuiEngine page = elem.getPage();
				if (page != null) opaque = opaque && !page.isPreload();
			}
		}
		return opaque;
	}

	@Override
	public final Element getElement() {
		return element;
	}

	@Override
	public void setElement(Element elem) {
		// The listener moves from the old element to the new one. A fresh ElementState is built,
		// so transforms stored in the previous state are lost.
		if ( element != null ) {
			final WeakPropertyChangeSupport listener = element.getListener();
			if ( listener != null ) listener.removeListener(this);
		}

		if ( (element=elem) != null ) {
			WeakPropertyChangeSupport listener = elem.getListener();
			if ( listener != null ) listener.addListener(this);
			// state is non-null exactly when element is, since both are set here.
			// getFrameOrEmpty() relies on this.
			state = new ElementState(elem);
			setTheme(this.element.getTheme());
		} else {
			state = null;
			setTheme(null);
		}

		applyState();
		requestLayout();
		invalidate();
	}

	/**
	 * Get the visual theme of this view.
	 *
	 * @return
	 * 		The theme or null if no theme is set.
	 */
	public final TextStyle getTheme() {
		return state == null ? null : state.theme;
	}

	/**
	 * Set the visual theme of this view.
	 *
	 * @param theme
	 * 		The theme to set.
	 */
	public void setTheme(TextStyle theme) {
		// The image subscription is always dropped first. It is re-registered only for a non-null
		// theme on an attached view that references an image.
		cancelImageLoad();

		final ElementState state = this.state;

		if (state != null) {
			// The cached background is discarded only when the theme reference changes. Passing
			// the same theme again keeps it.
			if (state.theme != theme) {
				background = null;
				state.theme = theme;
			}
		}

		updateBackground();
		if (attached) invalidate();

		if (theme != null) scheduleImageLoad();
	}

	/**
	 * Get the visible region of the view, offset to the origin.
	 */
	public Rect getLocalBounds() {
		// This copies the frame because getFrameOrEmpty() returns the live state frame, and
		// offsetting that would move the view. Example: (10,20,110,70) becomes (0,0,100,50).
		Rect rect = new Rect(getFrameOrEmpty());
		rect.offsetTo(0, 0);
		return rect;
	}

	private Rect getFrameOrEmpty() {
		// This returns the state's own Rect, so callers of getFrame() that modify it change the
		// view's frame.
		return (element == null) ? new Rect() : state.frame;
	}

	/**
	 * Set the position of this view.
	 *
	 * @param frame
	 * 		The position and size of this view, relative to its parent.
	 */
	public void setFrame(Rect frame) {
		// Because animate is true, applyFrame returns false. That result is not used here.
		applyFrame(frame, true);
	}

	/**
	 * Get the view's position and size, relative to its parent.
	 *
	 * @return
	 * 		The position and size (untransformed); empty rect is set if no element is bound.
	 */
	public Rect getFrame() {
		return getFrameOrEmpty();
	}

	/**
	 * Set the scale of the view.
	 *
	 * @param newScale
	 * 		The new scale.
	 */
	public void setScale(float newScale) {
		// The value is stored in state first so applyState() can replay it. Before Honeycomb the
		// view property is not set directly; applyState() is used instead. The rotation, alpha and
		// translation setters follow the same rule.
		final ElementState state = this.state;
		if (state != null) state.scale = newScale;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setScaleX(newScale);
			setScaleY(newScale);
		} else {
			applyState();
		}
	}

	@Override
	public void setAlpha(float alpha) {
		final ElementState state = this.state;
		if (state != null) state.opacity = alpha;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, applyState() calls these setters itself. This branch must call
			// super and never applyState(), or the two would recurse.
			super.setAlpha(alpha);
		} else {
			applyState();
		}
	}

	@Override
	public void setRotation(float angle) {
		final ElementState state = this.state;
		if (state != null) state.zRotation = angle;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setRotation(angle);
		} else {
			applyState();
		}
	}

	@Override
	public void setRotationX(float angle) {
		final ElementState state = this.state;
		if (state != null) state.xRotation = angle;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setRotationX(angle);
		} else {
			applyState();
		}
	}

	@Override
	public void setRotationY(float angle) {
		final ElementState state = this.state;
		if (state != null) state.yRotation = angle;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setRotationY(angle);
		} else {
			applyState();
		}
	}

	@Override
	public void setX(float x) {
		// Floor, not truncation: 12.7 gives 12 and -0.5 gives -1. The stored translation is
		// relative to frame.left, so left 10 and x 12.7 store 2.
		final int adjX = (int)Math.floor(x);
		final ElementState state = this.state;
		if (state != null) {
			state.xTranslation = adjX - state.frame.left;
		}

		// honeycomb and above support transform matrices - very handy
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setX(adjX);
		} else {
			applyState();
		}
	}

	@Override
	public void setY(float y) {
		final int adjY = (int)Math.floor(y);
		final ElementState state = this.state;
		if (state != null) {
			state.yTranslation = adjY - state.frame.top;
		}

		// honeycomb and above support transform matrices - very handy
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setY(adjY);
		} else {
			applyState();
		}
	}

	@Override
	public void setTranslationX(float x) {
		final ElementState state = this.state;
		if (state != null) {
			// The cast truncates toward zero, so -1.5 stores -1, unlike setX, which floors.
			state.xTranslation = (int)x;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setTranslationX(x);
		} else {
			applyState();
		}
	}

	@Override
	public void setTranslationY(float y) {
		final ElementState state = this.state;
		if (state != null) {
			state.yTranslation = (int)y;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setTranslationY(y);
		} else {
			applyState();
		}
	}

	protected final void applyState() {
		final ElementState state = this.state;

		// pre-Honeycomb transforms go through an animation proxy, as of Honeycomb the view properties are set directly
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Before Honeycomb, transforms are applied only for an attached view with state and a
			// transform. Every other case takes the first branch.
			if (!attached || state == null || !state.hasTransform()) {
				com.b.c.a.a.b(this);
			} else {
				state.applyTo(com.b.c.a.a.a(this));
			}
		} else if (attached && state != null) {
			setAlpha(state.opacity);
			setScaleX(state.scale);
			setScaleY(state.scale);
			setRotation(state.zRotation);
			setRotationX(state.xRotation);
			setRotationY(state.yRotation);
		}
	}

	// force resync with element
	@Override
	public void syncWithElement() {
		final ElementState state = this.state;
		if (state != null) state.loadFrom(element);
	}

	@Override
	public final ElementState getViewState() {
		return state;
	}

	private void scheduleImageLoad() {
		// The flag stops double registration with the event bus.
		if (attached && !imageListening && hasImage()) {
			imageListening = true;
			EventBus.register("imageLoaded", null, this, imageLoadedTask);
		}
	}

	protected final void cancelImageLoad() {
		if (imageListening) {
			EventBus.unregister("imageLoaded", this);
			imageListening = false;
		}
	}

	protected final boolean hasImage() {
		final TextStyle theme = getTheme();
		return theme != null && (theme.getBackgroundImageUrl() != null || theme.getBorderImageUrl() != null);
	}

	protected final void onImageEvent(Event ev) {
		CacheEntry payload = (CacheEntry)ev.getPayload();
		if (payload.status == 2) {
			final String asset = payload.source;
			final TextStyle theme = getTheme();

			if (asset != null && theme != null) {
				final String bgImg = theme.getBackgroundImageUrl();
				// If the asset matches both URLs, only the background branch runs. A border image
				// match only redraws and leaves the background drawable as it is.
				if ((bgImg != null && asset.equals(bgImg))) {
					// clear any drawable with outdated dimensions; it is rebuilt by updateBackground()
					background = null;
					updateBackground();
				} else {
					final String borderImg = theme.getBorderImageUrl();
					if (borderImg != null && asset.equals(borderImg)) {
						postInvalidate();
					}
				}
			}
		}
	}

	protected final PageViewController getPageController() {
		PageViewController animator = null;
		final Element elem = element;
		if (elem != null) {
			final GuiEngine page = elem.getPage();
			if (page != null) animator = page.getPageViewController();
		}
		return animator;
	}

	protected static boolean isMainThread() {
		final Looper mainLooper = Looper.getMainLooper();
		// A missing main looper counts as the main thread, so property changes are then handled
		// inline.
		return mainLooper == null || mainLooper.getThread() == Thread.currentThread();
	}

	protected boolean hasContent() {
		final ElementState state = this.state;
		// && binds tighter than ||. Content means a theme with a non-transparent color, or any
		// cached background drawable.
		return state != null
				&& (state.theme != null && state.theme.getBackgroundColor() != Color.TRANSPARENT || background != null);
	}

	protected boolean blocksTouch() {
		final Element elem = element; // cache for thread-safety
		return elem != null && elem.isVisible();
	}

	/**
	 * Refresh the background/border images based on the current dimensions.
	 */
	protected void updateBackground() {
		final TextStyle theme = getTheme();

		if (theme == null) {
			setBackgroundDrawable(null);
		} else {
			// The drawable is rebuilt only after being cleared, by a theme change, a size change
			// or a loaded background image. If createBackground returns null, only the color is
			// used.
			if (background == null) {
				background = theme.createBackground(this, getLocalBounds());
			}

			final Drawable oldBg = background;
			final int bgColor = theme.getBackgroundColor();
			if (oldBg == null) {
				if (bgColor == Color.TRANSPARENT) {
					setBackgroundDrawable(null);
				} else {
					setBackgroundColor(bgColor);
				}
			} else if (bgColor == Color.TRANSPARENT) {
				setBackgroundDrawable(oldBg);
			} else {
				// The color is the first layer, so it sits beneath the image drawable.
				Drawable[] layers = {
						new ColorDrawable(bgColor),
					    oldBg
				};
				setBackgroundDrawable(new LayerDrawable(layers));
			}
		}

		// With no color and no drawable, onDraw is skipped.
		setWillNotDraw(!hasContent());
	}

	protected void onPropertyChanged(PropertyChangeEvent ev) { // NOTE, this is always called from ui thread
		final Element el = element;
		if (el == null) return;

		final GuiEngine page = el.getPage();
		if (page == null) return;

		final Object newValue = ev.getNewValue();
		final String propertyName = ev.getPropertyName();
		boolean invalidate = false;

		// Unrecognised property names are ignored. Changes with a transform go through the state
		// tracker first, and when it intercepts nothing is applied here. The translation changes
		// skip the tracker.
		if (propertyName.equals("value")) {
			// handle value change
			invalidate = true;
		} else if (propertyName.equals("theme")) {
			// update theme
			setTheme((TextStyle)newValue);
			invalidate = true;
		} else if (propertyName.equals("frame")) {
			// update frame
			Rect curFrame = page.scaledRectCopy((Rect)ev.getOldValue());
			Rect newFrame = page.scaledRectCopy((Rect)newValue);

			if (!page.getTransitionManager().addRectAnimation(this, el, "frame", curFrame, newFrame)) {
				invalidate = applyFrame(newFrame, false);
			}
		} else if (propertyName.equals("scale")) {
			// update scale
			float scale = (Float)newValue;

			// The old and new values must be non-null Floats; a null unboxes to a
			// NullPointerException. The tracker names differ from the property names, for example
			// "xrotation" maps to "rotationX".
			if (!page.getTransitionManager().addFloatAnimation(this, el, "scale", ((Float)ev.getOldValue()).floatValue(), scale)) {
				setScale(scale);
			}
		} else {
			applyTransformChange(this, el, page, ev);
		}

		if (invalidate) invalidate();
	}

	/**
	 * The alpha, rotation and translation part of onPropertyChanged, shared with ComponentView.
	 */
	static void applyTransformChange(View view, Element el, GuiEngine page, PropertyChangeEvent ev) {
		final Object newValue = ev.getNewValue();
		final String propertyName = ev.getPropertyName();

		if (propertyName.equals("alpha")) {
			// update 2d alpha
			float alpha = (Float)newValue;

			if (!page.getTransitionManager().addFloatAnimation(view, el, "alpha", ((Float)ev.getOldValue()).floatValue(), alpha)) {
				view.setAlpha(alpha);
			}
		} else if (propertyName.equals("xrotation")) {
			// update x-axis rotation
			float angle = (Float)newValue;

			if (!page.getTransitionManager().addFloatAnimation(view, el, "rotationX", ((Float)ev.getOldValue()).floatValue(), angle)) {
				view.setRotationX(angle);
			}
		} else if (propertyName.equals("yrotation")) {
			// update y-axis rotation
			float angle = (Float)newValue;

			if (!page.getTransitionManager().addFloatAnimation(view, el, "rotationY", ((Float)ev.getOldValue()).floatValue(), angle)) {
				view.setRotationY(angle);
			}
		} else if (propertyName.equals("zrotation")) {
			// update z-axis rotation
			float angle = (Float)newValue;

			if (!page.getTransitionManager().addFloatAnimation(view, el, "rotation", ((Float)ev.getOldValue()).floatValue(), angle)) {
				view.setRotation(angle);
			}
		} else if (propertyName.equals("xtranslation")) {
			// update x-axis translation
			float newPos = ((Number)newValue).floatValue();
			view.setTranslationX(newPos);
		} else if (propertyName.equals("ytranslation")) {
			// update y-axis translation
			float newPos = ((Number)newValue).floatValue();
			view.setTranslationY(newPos);
		}
	}

	/**
	 * Apply a new frame to the view and lay it out again.
	 *
	 * @return True if the caller should invalidate the view, false otherwise
	 */
	protected boolean applyFrame(Rect frame, boolean animate) {
		final ElementState state = this.state;

		if (state != null) {
			// pre-Honeycomb, reset a running proxy animation before moving so that
			// the new coordinates are applied
			boolean clearAnim = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && attached;

			if (clearAnim && getParent() != null) {
				Animation anim = getAnimation();
				if (anim != null && state.hasRotationOrScale() && anim instanceof com.b.c.a.a) {
					((com.b.c.a.a)anim).a();
				}
			}

			// modify underlying layout properties and then request a layout
			state.frame.set(frame);
		}

		// forceLayout() keeps measure() from being skipped on cached specs. The (0,0) specs do not
		// matter because onMeasure uses the state frame. Layout happens even when state is null.
		forceLayout();
		measure(0, 0);
		layout(frame.left, frame.top, frame.right, frame.bottom);

		return !animate;
	}

	@Override
	public void propertyChange(PropertyChangeEvent ev) {
		final Handler handler = getHandler();
		// handle directly on the UI thread, otherwise post to it
		if (isMainThread()) {
			// Off the main thread, the event is posted only while a handler exists, meaning the
			// view is attached. Otherwise it is dropped.
			onPropertyChanged(ev);
		} else if (handler != null) {
			handler.postAtTime(new PropertyChangeTask(ev) {
				@Override
				public final void run() {
					onPropertyChanged(event);
				}
			}, this, SystemClock.uptimeMillis());
		}
	}
}
