/*
 * Binds one element to an Android view. setElement moves the view's property listener onto the
 * element and builds a fresh ElementState, which holds the frame, opacity, scale, rotations and
 * theme that the view draws from. Property changes may arrive on any thread and are handled on the
 * UI thread, where frame and scale changes are first offered to the page's transition manager.
 * Attachment gates the side effects: applyState, gesture registration and the imageLoaded
 * subscription act only while attached, and onAttachedToWindow reloads the state so that changes
 * made while detached are picked up. The background drawable is cached and is dropped whenever the
 * size, the theme or an awaited image changes.
 */
package com.braririx.droidviewer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.braririx.droidviewer.cache.AssetCache;
import com.braririx.droidviewer.element.ButtonElement;
import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.ElementState;
import com.braririx.droidviewer.element.GaugeElement;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.ImageElement;
import com.braririx.droidviewer.element.InputField;
import com.braririx.droidviewer.element.Label;
import com.braririx.droidviewer.element.ListElement;
import com.braririx.droidviewer.element.Slider;
import com.braririx.droidviewer.element.TextStyle;
import com.braririx.droidviewer.element.VideoElement;
import com.braririx.droidviewer.element.WebviewElement;
import com.braririx.droidviewer.event.Event;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.event.EventTask;
import com.braririx.droidviewer.property.PropertyChangeTask;
import com.braririx.droidviewer.transition.PageViewController;
import com.braririx.droidviewer.util.WeakPropertyChangeSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Base class for the views of leaf {@link Element}s (labels, buttons, images, gauges). Unlike
 * {@link ElementView} it holds no children; it draws its render theme's background and leaves
 * the content to the subclasses.
 */
public class ComponentView extends View implements ElementHost, PropertyChangeListener {

	/**
	 * One shared task serves every view; the event source is the ComponentView that registered it.
	 */
	private final static EventTask imageLoadedTask = new EventTask() {
		@Override
		public final void run() {
			final ComponentView view = (ComponentView)this.event.getSource();
			view.onImageLoaded(this.event);

			// cancel our subscription if the image is no longer being waited for
			if (!view.hasImage()) view.cancelImageLoad();
		}
	};

	/** The element that this view represents. */
	protected Element component;

	/** The scaled frame, transforms and render theme of this view. */
	protected ElementState renderState;

	/** Is the view attached? */
	protected boolean attached;

	/**
	 * Built lazily in onDraw from the theme; null means it is rebuilt on the next draw.
	 */
	private Drawable background;
	/**
	 * True while this view is registered for imageLoaded, so registering and unregistering stay
	 * paired and are never doubled.
	 */
	private boolean imageListening;

	public ComponentView(Context context, Element element) {
		super(context);
		// setElement runs during construction, before the field initializers of any subclass.
		setElement(element);
	}

	/**
	 * Creates the view that shows an element of a page or sub-page.
	 */
	public static View createView(Context context, Element element) {
		if (element instanceof ButtonElement) return new ButtonElementView(context, element);
		if (element instanceof Label) return new LabelView(context, element);
		if (element instanceof ImageElement) return new BitmapView(context, element);
		// Slider extends GaugeElement, so it is tested first.
		if (element instanceof Slider) return new SliderView(context, element);
		if (element instanceof GaugeElement) return new ClippedImageView(context, element);
		if (element instanceof InputField) return new EditTextView(context, element);
		if (element instanceof ListElement) return new DataListView(context, element);
		if (element instanceof VideoElement) return new MediaView(context, element);
		if (element instanceof WebviewElement) return new BrowserView(context, element);
		// An element that matches none of the types above gets a plain view that draws only its
		// theme's background.
		return new ComponentView(context, element);
	}

	/**
	 * Unbind the view and drop its subscriptions.
	 */
	protected void dispose() {
		// setElement(null) removes the listener and clears the state and theme, which also cancels
		// the image subscription; unregisterTarget then drops any other bus registrations held by
		// this view.
		setElement(null);
		EventBus.unregisterTarget(this);
	}

	@Override
	public final Element getElement() {
		return component;
	}

	@Override
	public void setElement(Element elem) {
		// The listener moves from the old element to the new one, and a fresh state is built.
		final Element old = component;
		if (old != null) {
			final WeakPropertyChangeSupport listener = old.getListener();
			if (listener != null) listener.removeListener(this);
		}

		if ((component = elem) != null) {
			final WeakPropertyChangeSupport listener = elem.getListener();
			if (listener != null) listener.addListener(this);
			// A new ElementState is built, so scale or opacity set on the view for the previous
			// element is not carried over.
			renderState = new ElementState(elem);
			applyComponentTheme(elem.getTheme());
		} else {
			renderState = null;
			setRenderTheme(null);
		}

		// applyState does nothing while detached; onAttachedToWindow applies the state later.
		applyState();
		requestLayout();
		invalidate();
	}

	@Override
	public void syncWithElement() {
		final ElementState state = renderState;
		// Refreshes the current state from the element; nothing happens before an element is set.
		if (state != null) state.loadFrom(component);
	}

	@Override
	public final ElementState getViewState() {
		return renderState;
	}

	/**
	 * The theme this view renders for its element's theme; null lets the element's theme be used.
	 */
	protected TextStyle getComponentTheme() {
		final Element elem = component;
		return elem == null ? null : elem.getTheme();
	}

	private void applyComponentTheme(TextStyle theme) {
		// With the default getComponentTheme this is the element's current theme, so the theme
		// argument is used only when a subclass returns null.
		final TextStyle own = getComponentTheme();
		setRenderTheme(own != null ? own : theme);
	}

	public final TextStyle getRenderTheme() {
		final ElementState state = renderState;
		return state == null ? null : state.theme;
	}

	public void setRenderTheme(TextStyle theme) {
		// The image subscription is dropped first and taken again if the new theme waits for one.
		cancelImageLoad();

		final ElementState state = renderState;
		if (state != null) state.theme = theme;
		// Dropping the cached drawable makes the next onDraw build it from the new theme.
		background = null;

		if (attached) invalidate();
		// A registration is made only while attached and while an image of the new theme is still
		// missing.
		scheduleImageLoad();
	}

	/**
	 * Called when the element's theme changes.
	 *
	 * @return True if the view should be redrawn.
	 */
	protected boolean onThemeChanged(TextStyle theme) {
		applyComponentTheme(theme);
		return true;
	}

	/**
	 * Called when the value of the element, or of another element this view listens to (the
	 * source), changes.
	 *
	 * @return True if the view should be redrawn.
	 */
	protected boolean acceptsValue(Object source, String value) {
		return true;
	}

	/**
	 * Moves the view to new bounds, relative to its parent.
	 *
	 * @param animating True while an animation steps the frame.
	 * @return True if the caller should invalidate the view.
	 */
	protected boolean setBoundsInternal(Rect bounds, boolean animating) {
		final ElementState state = renderState;
		if (state != null) state.frame.set(bounds);

		// onMeasure takes the size from the state frame, so the specs do not matter.
		forceLayout();
		measure(0, 0);
		layout(bounds.left, bounds.top, bounds.right, bounds.bottom);

		// An animated step returns false, so only direct frame changes make handlePropertyChange
		// invalidate.
		return !animating;
	}

	/**
	 * Animated "frame" property.
	 */
	public void setFrame(Rect frame) {
		setBoundsInternal(frame, true);
	}

	/**
	 * Animated "scale" property.
	 */
	public void setScale(float scale) {
		// The state is updated along with the view so that a later applyState or re-attachment
		// keeps the same scale.
		final ElementState state = renderState;
		if (state != null) state.scale = scale;
		setScaleX(scale);
		setScaleY(scale);
	}

	@Override
	public void setAlpha(float alpha) {
		// Overriding setAlpha keeps state.opacity in step with every alpha set on the view, and
		// onTouchEvent reads that opacity.
		final ElementState state = renderState;
		if (state != null) state.opacity = alpha;
		super.setAlpha(alpha);
	}

	/**
	 * Pushes opacity, scale and the three rotations from the state onto the view; before
	 * attachment it does nothing.
	 */
	private void applyState() {
		final ElementState state = renderState;
		if (attached && state != null) {
			setAlpha(state.opacity);
			setScale(state.scale);
			setRotation(state.zRotation);
			setRotationX(state.xRotation);
			setRotationY(state.yRotation);
		}
	}

	/**
	 * Local bounds of the view, a new Rect on each call.
	 */
	protected final Rect getBounds() {
		final ElementState state = renderState;
		// For a frame of (10,20,110,70) this gives (0,0,100,50), the same size moved to the
		// origin.
		return state == null ? new Rect() : new Rect(0, 0, state.frame.width(), state.frame.height());
	}

	protected static boolean isMainThread() {
		return ElementView.isMainThread();
	}

	protected final PageViewController getPageController() {
		final Element elem = component;
		final GuiEngine page = elem == null ? null : elem.getPage();
		return page == null ? null : page.getPageViewController();
	}

	/**
	 * Turns the page's gesture recognition off for the length of a press or drag, and back on.
	 */
	protected final void setPageTouchEnabled(boolean enabled) {
		final PageViewController animator = getPageController();
		if (animator != null) animator.setTouchEnabled(enabled);
	}

	/**
	 * @return True while the view waits for an image to load.
	 */
	protected boolean hasImage() {
		// For example, a theme whose background image URL is set but whose image is not yet loaded
		// keeps the view waiting; once both images are loaded, or neither URL is set, it returns
		// false.
		final TextStyle theme = getRenderTheme();
		final Element elem = component;
		return theme != null
				&& (theme.getBackgroundImageUrl() != null && theme.getBackgroundImage(elem) == null
					|| theme.getBorderImageUrl() != null && theme.getBorderImage(elem) == null);
	}

	protected final void scheduleImageLoad() {
		// imageListening prevents a second registration while one is still pending.
		if (attached && !imageListening && hasImage()) {
			imageListening = true;
			// Each imageLoaded event then runs the shared task with this view as source; it
			// redraws only for a matching URL and unsubscribes once no image is missing.
			EventBus.register("imageLoaded", null, this, imageLoadedTask);
		}
	}

	protected final void cancelImageLoad() {
		if (imageListening) {
			EventBus.unregister("imageLoaded", this);
			imageListening = false;
		}
	}

	protected void onImageLoaded(Event event) {
		// The payload is cast to a cache entry, and its source URL is compared with the render
		// theme's image URLs.
		invalidateIfMatches(((AssetCache.CacheEntry)event.getPayload()).source, getRenderTheme());
	}

	/**
	 * Redraws the view if the loaded image is the background or border image of the style.
	 *
	 * @return True if it matched.
	 */
	protected final boolean invalidateIfMatches(String url, TextStyle style) {
		if (url != null && style != null
				&& (url.equals(style.getBackgroundImageUrl()) || url.equals(style.getBorderImageUrl()))) {
			// postInvalidate is used because this may run off the UI thread; the cleared drawable
			// is rebuilt with the loaded image on the next draw.
			background = null;
			postInvalidate();
			return true;
		}
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final ElementState state = renderState;
		if (component != null && state != null) {
			setMeasuredDimension(state.frame.width(), state.frame.height());
		} else {
			// Without an element or a state, the view measures 0x0.
			setMeasuredDimension(0, 0);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The cached drawable was built for the old bounds, so it is rebuilt at the next draw.
		background = null;
	}

	@Override
	protected void onAttachedToWindow() {
		// Set before the calls below, since applyState and scheduleImageLoad both check it.
		attached = true;

		final Element elem = component;
		if (elem != null && elem.hasGestures()) {
			final PageViewController animator = getPageController();
			// Without a page controller no gestures are registered; onDetachedFromWindow removes
			// them again.
			if (animator != null) animator.addGestures(this, elem.getGestures());
		}

		super.onAttachedToWindow();

		if (elem != null) {
			// Changes made while detached take effect now.
			syncWithElement();
			// The theme is applied again after the sync, so a theme change made while detached is
			// picked up.
			applyComponentTheme(elem.getTheme());
			applyState();
		}
		scheduleImageLoad();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cleared first, so scheduleImageLoad and applyState do nothing until the next attach.
		attached = false;

		final Element elem = component;
		if (elem != null && elem.hasGestures()) {
			final PageViewController animator = getPageController();
			if (animator != null) animator.removeGestures(this);
		}

		cancelImageLoad();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final TextStyle theme = getRenderTheme();
		if (theme == null) return;

		final int bgColor = theme.getBackgroundColor();
		// A transparent colour is skipped; the background drawable is then drawn over the fill.
		if (bgColor != Color.TRANSPARENT) canvas.drawColor(bgColor);

		// When createBackground returns null, nothing is cached and the call is repeated on every
		// draw.
		if (background == null) background = theme.createBackground(this, getBounds());
		if (background != null) background.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A visible element that is not (nearly) transparent takes every touch, so touches never
		// fall through to views below.
		final Element elem = component;
		final ElementState state = renderState;
		// For example, an opacity of 0.005 passes the touch on to super, while a visible element
		// with no state always takes it.
		if (elem != null && elem.isVisible() && (state == null || state.opacity > 0.01f)) return true;
		return super.onTouchEvent(ev);
	}

	protected void handlePropertyChange(PropertyChangeEvent ev) {
		final Element el = component;
		if (el == null) return;

		final GuiEngine page = el.getPage();
		// Changes are ignored when there is no element or when the element has no page.
		if (page == null) return;

		final Object newValue = ev.getNewValue();
		final String propertyName = ev.getPropertyName();
		boolean invalidate = false;

		// Transform changes go to the page's transition first; when it animates them nothing is
		// applied here.
		if (propertyName.equals("value")) {
			// The default acceptsValue always asks for a redraw.
			invalidate = acceptsValue(ev.getSource(), (String)newValue);
		} else if (propertyName.equals("theme")) {
			invalidate = onThemeChanged((TextStyle)newValue);
		} else if (propertyName.equals("frame")) {
			// Both the old and the new frame go through the page's scaledRectCopy, so the view
			// works in the page's scaled coordinates.
			final Rect curFrame = page.scaledRectCopy((Rect)ev.getOldValue());
			final Rect newFrame = page.scaledRectCopy((Rect)newValue);
			if (!page.getTransitionManager().addRectAnimation(this, el, "frame", curFrame, newFrame)) {
				invalidate = setBoundsInternal(newFrame, false);
			}
		} else if (propertyName.equals("scale")) {
			final float scale = (Float)newValue;
			// Unlike the frame case, a scale change never sets invalidate; setScaleX and setScaleY
			// update the view themselves.
			if (!page.getTransitionManager().addFloatAnimation(this, el, "scale", (Float)ev.getOldValue(), scale)) {
				setScale(scale);
			}
		} else {
			// Any other property name is passed to ElementView.applyTransformChange.
			ElementView.applyTransformChange(this, el, page, ev);
		}

		if (invalidate) invalidate();
	}

	@Override
	public void propertyChange(PropertyChangeEvent ev) {
		// handle directly on the UI thread, otherwise post to it while attached
		if (isMainThread()) {
			handlePropertyChange(ev);
		} else if (getHandler() != null) {
			// The task runs later on the UI thread, and handlePropertyChange reads the current
			// element and page at that time.
			post(new PropertyChangeTask(ev) {
				@Override
				public final void run() {
					handlePropertyChange(event);
				}
			});
		}
	}
}
