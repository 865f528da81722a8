package com.braririx.droidviewer.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Layout;
import android.view.MotionEvent;

import com.braririx.droidviewer.AppConfig;
import com.braririx.droidviewer.cache.AssetCache;
import com.braririx.droidviewer.command.ActionRunner;
import com.braririx.droidviewer.command.ButtonCommand;
import com.braririx.droidviewer.element.ButtonElement;
import com.braririx.droidviewer.element.ButtonState;
import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.Events;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.ImageElement;
import com.braririx.droidviewer.element.Label;
import com.braririx.droidviewer.element.ListElement;
import com.braririx.droidviewer.element.ScriptBridge;
import com.braririx.droidviewer.element.TextStyle;
import com.braririx.droidviewer.event.Event;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.event.EventTask;
import com.braririx.droidviewer.transition.PageViewController;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.TextUtils;
import com.braririx.droidviewer.util.UiResources;
import com.braririx.droidviewer.util.WeakPropertyChangeSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ButtonElementView extends ComponentView
{
	// ==================================================================
	// Structures
	// ==================================================================

	// Contains a pending action
	final class DelayedAction implements Runnable
	{
		private ButtonElementView owner = ButtonElementView.this;

		/**
		 * False for actions waiting on their hold time and true for repeats; cancelPendingActions
		 * uses this flag to pick which kind to drop.
		 */
		public final boolean repeat;
		public final ButtonCommand action;

		// Registers itself as pending
		public DelayedAction(boolean repeat, ButtonCommand action)
		{
			this.repeat = repeat;
			this.action = action;
			// Registered before it is posted, so cancelPendingActions can find and remove it while
			// it is still queued.
			ButtonElementView.this.pendingActions.add(this);
		}

		@Override
        public final void run()
		{
			// Runs with immediate set, so a hold or repeat that has already waited is not delayed
			// again by the command's own delay.
			this.owner.pendingActions.remove(this);
			this.owner.executeAction(this.action, true);
		}
	}

	// ==================================================================
	// Class Variables
	// ==================================================================

	private static final EventTask lowerJoinsTask = new EventTask()
	{
		@Override
		public final void run()
		{
			final ButtonElementView view = (ButtonElementView) this.event.getSource();
			// A lowered join ends any press in progress, then clears the lit state of simulated
			// single-state buttons. Double-state buttons keep their toggled state.
			view.cancelPress();

			if (view.component != null)
			{
				final ButtonElement element = (ButtonElement) view.component;
				if (view.active && element.isSimulated() && !element.isSimulatedDouble())
				{
					view.active = false;
					view.postInvalidate();
				}
			}
		}
	};

	// ==================================================================
	// Instance Variables
	// ==================================================================

	private List<DelayedAction> pendingActions = new ArrayList<DelayedAction>();

	// The current rendering state
	private boolean active;
	private boolean capturingEvents;
	private int pageIndex;

	// Optimisation - cached layout
	private Layout layout;

	// ==================================================================
	// Constructors
	// ==================================================================

	public ButtonElementView(Context context, Element element)
	{
		super(context, element);
		if (element.isVisible())
			setClickable(true);

		// Watch for digital joins being lowered
		EventBus.register("lowerDigitalJoins", null, this, lowerJoinsTask);
	}

	// ==================================================================
	// Overridden Methods
	// ==================================================================

	@Override
    protected final void dispose()
	{
		super.dispose();
	}

	// Returns a summary of the view's contents
	@Override
    public final String toString()
	{
		ButtonState current = null;
		if (this.component != null)
		{
			final ButtonElement button = (ButtonElement) this.component;
			// Shows the inactive state when the active state is missing, matching what onDraw
			// renders.
			current = this.active ? button.getActiveState() : button.getInactiveState();
			if (current == null && this.active)
				current = button.getInactiveState();
		}

		return String.format("<ButtonElementView active=%b capturingEvents=%b state=%s>", this.active, this.capturingEvents, TextUtils.toSafeString(current));
	}

	// Updates the style from the button state
	private void applyRenderState()
	{
		final TextStyle current = this.getRenderTheme();
		if (current != null)
		{
			// Use listener?
			final TextStyle listener = this.component.getPage().findTheme(current.getName(), this.active ? 1 : 0);
			if (listener != null)
				this.setRenderTheme(listener);
		}
		this.postInvalidate();
	}

	@Override
    protected final TextStyle getComponentTheme()
	{
		// Use the correct interactive listener
		final Element element = this.component;
		if (element != null)
		{
			final TextStyle theme = element.getTheme();
			if (theme != null)
			{
				final GuiEngine page = element.getPage();
				if (page != null)
					return page.findTheme(theme.getName(), this.capturingEvents ? 1 : 0);
			}
		}
		return null;
	}

	@Override
    protected final boolean acceptsValue(Object source, String value)
	{
		final Element element = this.component;
		if (source == element)
		{
			// Incoming button state - accept only on joined or simulated buttons
			if (this.component.getJoinNumber() == 0 && !((ButtonElement) element).isSimulated())
			{
				return true;
			}

			// Any non-zero integer means active, and only a change in state restyles the button.
			final boolean active = TextUtils.parseInt(value) != 0;
			if (this.active != active)
			{
				this.active = active;
				this.applyRenderState();
			}
			return true;
		}

		// Otherwise, reset cached layout in case this is the label
		this.layout = null;
		return true;
	}

	@Override
    protected final boolean setBoundsInternal(Rect bounds, boolean animating)
	{
		// Reset cached layout
		this.layout = null;
		return super.setBoundsInternal(bounds, animating);
	}

	@Override
	public final void setRenderTheme(TextStyle theme)
	{
		super.setRenderTheme(theme);

		// Update state styles, if the states exist
		final ButtonElement button = (ButtonElement) this.component;
		if (button != null)
		{
			final ButtonState active = button.getActiveState();
			if (active != null)
			{
				if (null == theme)
					active.setStyle(null);
				else
					active.setStyle(button.getPage().findTheme(theme.getName(), 1));
			}

			final ButtonState inactive = button.getInactiveState();
			if (inactive != null)
			{
				TextStyle button_theme = null;

				if (null != theme)
				{
					button_theme = theme;
					final TextStyle listener_theme = button.getPage().findTheme(theme.getName(), 0);
					if (null != listener_theme)
						button_theme = listener_theme;
				}

				inactive.setStyle(button_theme);
			}
		}

		// Reset the cached layout
		this.layout = null;

		// Post redraw
		if (this.attached)
			this.postInvalidate();
	}

	@Override
	public final void setElement(Element component)
	{
		// Remove listeners from old button
		final Element old = this.component;
		if (old != null)
		{
			final ButtonElement button = (ButtonElement) old;
			// Listeners come off the old states before super.setElement replaces the component;
			// afterwards they could no longer be reached.
			this.removeListeners(button.getActiveState());
			this.removeListeners(button.getInactiveState());
		}

		// Reset state
		this.active = false;
		this.capturingEvents = false;

		super.setElement(component);

		// Add listeners to new button
		if (null != component)
		{
			final ButtonElement button = (ButtonElement) component;
			this.addListeners(button.getActiveState());
			this.addListeners(button.getInactiveState());

			// Take the initial state from the join value
			if (component.getJoinNumber() != 0)
			{
				// Joined buttons start from their current join value; all others start inactive.
				this.active = TextUtils.parseInt(component.getValue()) != 0;
			}
		}

		this.applyRenderState();
		this.layout = null;
	}

	// Adds listeners to the cached button states
	private void addListeners(ButtonState state)
	{
		if (null != state)
		{
			Element element = state.getShape();
			if (null != element && null != element.getListener())
				element.getListener().addPropertyListener("value", this);

			element = state.getImage();
			if (null != element && null != element.getListener())
				element.getListener().addPropertyListener("value", this);
		}
	}

	// Removes listeners from the cached button states
	private void removeListeners(ButtonState state)
	{
		if (null != state)
		{
			Element element = state.getShape();
			if (null != element)
			{
				final WeakPropertyChangeSupport proxy = element.getListener();
				if (null != proxy)
					proxy.removePropertyListener("value", this);
			}

			element = state.getImage();
			if (null != element)
			{
				final WeakPropertyChangeSupport proxy = element.getListener();
				if (null != proxy)
					proxy.removePropertyListener("value", this);
			}
		}
	}

	@Override
	protected final void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		this.applyRenderState();
	}

	// ==================================================================
	// Events
	// ==================================================================

	@Override
	protected final void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		final Element component = this.component;
		if (null == component || null == this.getRenderTheme())
			return;

		// Need page to assist with scaling rects and loading images
		final GuiEngine page = component.getPage();
		if (null == page)
			return;

		// Which state to render?
		final ButtonElement button = (ButtonElement) component;
		// Falls back to the inactive state when no active state is defined, and draws nothing when
		// neither exists.
		ButtonState state = this.active ? button.getActiveState() : button.getInactiveState();

		// Fall back to the inactive state
		if(state == null)
		{
			state = button.getInactiveState();
			if(state == null)
				return;
		}

		// Get the state style
		final TextStyle renderTheme = state.getStyle();
		final Paint paint = page.getBitmapPaint();
		final Rect bounds = this.getBounds(), source = new Rect(), dest = new Rect();

		// Width and height
		final int contentWidth = bounds.width();
		final int contentHeight = bounds.height();

		// Draw background, if available
		if (renderTheme != null)
		{
			// Draw background image
			Bitmap image = renderTheme.getBackgroundImage(button);
			if (null != image)
			{
				// Draw resource in a single scaled draw call
				source.set(0, 0, image.getWidth(), image.getHeight());
				dest.set(0, 0, contentWidth, contentHeight);
				canvas.drawBitmap(image, source, dest, paint);
			}

			// Draw border image, if available
			image = renderTheme.getBorderImage(button);
			if (null != image)
			{
				// Get image size
				final int imageWidth = image.getWidth();
				final int imageHeight = image.getHeight();

				// Cap insets of the border image
				final Rect padding = renderTheme.getPadding();

				// Calculate destination points for scaled image segments
				final int sl = page.scalePixels(padding.left);
				// Scaled right cap width, taken from padding.width().
				final int sr = page.scalePixels(padding.width());

				// Draw the left cap
				if (padding.left > 0)
				{
					source.set(0, 0, padding.left, imageHeight);
					dest.set(0, 0, sl, contentHeight);
					canvas.drawBitmap(image, source, dest, paint);
				}

				// Draw the stretched middle
				final int cropWidth = imageWidth - padding.left - padding.width();
				if (cropWidth > 0)
				{
					source.set(padding.left, 0, cropWidth + padding.left, imageHeight);
					dest.set(sl, 0, contentWidth - sr, contentHeight);
					canvas.drawBitmap(image, source, dest, paint);
				}

				// Draw the right cap
				if (sr > 0)
				{
					source.set(imageWidth - padding.width(), 0, imageWidth, imageHeight);
					dest.set(contentWidth - sr, 0, contentWidth, contentHeight);
					canvas.drawBitmap(image, source, dest, paint);
				}
			}

			// Draw label if available
			final Label label = state.getShape();
			if (null != label)
			{
				// Get text
				final String text = label.getValue();

				// Draw text if defined
				if (!text.isEmpty() && contentWidth > 0 && contentHeight > 0)
					this.layout = UiResources.drawText(canvas, this.layout, text, bounds, renderTheme, true);
			}
		}

		// Draw image, if available
		final ImageElement info = state.getImage();
		if (null != info)
		{
			Bitmap loaded = page.loadBitmap(info.getLocalPath(), true, component);

			// Used if loaded - also used to refresh
			if (null != loaded)
			{
				// Check if bounds need fixing
				if ((contentWidth == 0 || contentHeight == 0) && loaded.getWidth() != 0 && loaded.getHeight() != 0)
				{
					// Size the frame to the image and lay out again
					this.renderState.frame.set(bounds.left, bounds.top, bounds.left + page.scalePixels(loaded.getWidth()), bounds.top + page.scalePixels(loaded.getHeight()));
					this.requestLayout();
					return;
				}

				// Draw image if still loaded
				source.set(0, 0, loaded.getWidth(), loaded.getHeight());
				canvas.drawBitmap(loaded, source, page.scaledRectCopy(info.getFrame()), paint);
			}
		}

		// Draw outline if a debug paint is set
		final Paint debug = page.getDebugPaint();
		if (null != debug)
		{
			// Inset by one pixel so the right and bottom edges of the outline fall inside the
			// view.
			dest.set(0, 0, contentWidth - 1, contentHeight - 1);
			canvas.drawRect(dest, debug);
		}
	}

	@Override
	protected final boolean hasImage()
	{
		return true;
	}

	@Override
	protected final void onImageLoaded(Event event)
	{
		final String file = ((AssetCache.CacheEntry) event.getPayload()).source;
		final ButtonElement button = (ButtonElement) this.component;
		if (null != button)
		{
			ButtonState state = this.active ? button.getActiveState() : button.getInactiveState();
			if (null == state)
				state = button.getInactiveState();

			// Compatible background?
			if (null != state)
			{
				// A match on the state's style images invalidates the view and ends the check;
				// otherwise the state image path is compared.
				if (this.invalidateIfMatches(file, state.getStyle()))
					return;

				final ImageElement image = state.getImage();
				if (null != image)
				{
					final String local = image.getLocalPath();
					if (null != local && local.equals(file))
						this.postInvalidate();
				}
			}
		}
	}

	// Gets the current list of handlers
	private List<ButtonCommand> getCurrentActions()
	{
		final ButtonElement button = (ButtonElement) this.component;
		if (null == button)
			return null;

		// Array on complex buttons
		final List<List<ButtonCommand>> actions = button.getActions();
		if (null == actions)
			return null;

		// Use button index
		return this.pageIndex >= actions.size() ? null : actions.get(this.pageIndex);
	}

	// Schedules an action
	private void scheduleAction(ButtonCommand command)
	{
		// A hold of zero runs the command at once; otherwise it runs after hold milliseconds
		// unless released first.
		if (command.hold == 0)
			this.executeAction(command, false);
		else
			this.postDelayed(new DelayedAction(false, command), command.hold);
	}

	// Executes an action
	private void executeAction(ButtonCommand command, boolean immediate)
	{
		// Run now, or after the command's delay
		final Element component = this.component;
		if (null != component && null != component.getPage())
		{
			// A DelayedAction that has already waited passes immediate=true and skips the
			// command's delay.
			if (immediate || 0L == command.delay)
				ActionRunner.execute(component, command);
			else
				this.postDelayed(new ActionRunner(component, command), command.delay);

			// Schedule repeat
			if (command.type != ButtonCommand.ActionType.Release && command.repeat != 0)
				this.postDelayed(new DelayedAction(true, command), command.repeat);
		}
	}

	// Releases this press on the VT, calling actions
	private void releasePress(boolean skipFlip)
	{
		this.setPageTouchEnabled(true);
		EventBus.post("appIsInUse", this, null);

		final ButtonElement button = (ButtonElement) this.component;
		if (null == button)
			return;

		// Use handler
		final GuiEngine page = button.getPage();
		if (null == page)
			return;

		// Update button state
		if (0 != button.getJoinNumber())
			page.sendRelease(button);
		else
		{
			if (button.isSimulated() && !button.isSimulatedDouble())
				this.active = false;
			this.postInvalidate();
		}

		// Flip if specified
		if (!skipFlip && button.getFlip() != null)
			EventBus.postDeferred("flipToPage", button.getFlip(), null);

		// Run all release actions
		final List<ButtonCommand> actions = this.getCurrentActions();
		if (null != actions)
		{
			for (ButtonCommand command : actions)
			{
				// Every command loses its pending hold first, so a press released before its hold
				// time never fires. Release commands are then scheduled, and any repeat loops on
				// other commands are stopped.
				this.cancelPendingActions(false, command);
				if (command.type == ButtonCommand.ActionType.Release)
					this.scheduleAction(command);
				else if (command.repeat != 0)
					this.cancelPendingActions(true, command);
			}
		}

		// Increment complex button index
		if (++this.pageIndex == button.getActions().size())
			this.pageIndex = 0;

		// Release
		final ScriptBridge script = page.getEventDispatcher();
		if (button.isSimulated() && !button.isSimulatedDouble())
		{
			// Try simulation
			final ListElement list = button.getList();
			final int join = button.getJoinNumber();
			if (null == list && join != 0)
			{
				// Push to handler
				page.applyJoinChange(PropertyMap.of(button.getJoinName(), "key", "0", "value", "d", "type", false, "sendupdate"));
			}
			else
			{
				// Set text
				button.setValue("0");

				if (null != list)
				{
					// Set in list
					final String key = String.format(null, "%c%d", new Object[] { button.getTypeChar(), join });
					list.setItemValue(key, "0", button.getListIndex());

					// Fire events
					if (join != 0 && null != script)
						script.fireListEvent(Events.EventType.JoinChanged, list, button.getListIndex(), key);
				}
			}
		}

		// Fire released events
		if (null != script)
		{
			final String join = button.getJoinName();
			script.fireEvent(Events.EventType.ObjectReleased, join, join, 0, button.getJoinProps(), button.getTags());
		}

		// Finished with press
		this.capturingEvents = false;
	}

	// Removes pending action from queue
	private void cancelPendingActions(boolean repeat, ButtonCommand command)
	{
		// Walks backwards so removing by index never skips the next entry. Matches the command by
		// identity; removeCallbacks also drops the posted runnable, so a cancelled action never
		// runs.
		for (int i = this.pendingActions.size() - 1; i >= 0; --i)
		{
			// Drop from the list and from the view's message queue
			DelayedAction action = this.pendingActions.get(i);
			if (action.repeat == repeat && action.action == command)
			{
				this.pendingActions.remove(i);
				this.removeCallbacks(action);
			}
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent ev)
	{
		// Touch not allowed if invisible
        if ((this.renderState != null && this.renderState.opacity <= 0.01f))
	        return false;

        // Cannot touch without element or page
        final Element element = this.component;
        if (null == element || null == element.getPage())
	        return false;

		// Figure out why touched
		switch (ev.getActionMasked())
		{
		default:
			// Other actions, including moves, are not consumed.
			return false;

		case MotionEvent.ACTION_UP:
			return this.handleRelease();

		case MotionEvent.ACTION_CANCEL:
			return this.cancelPress();

		case MotionEvent.ACTION_DOWN:

			// Only single touches allowed
			if (ev.getPointerCount() != 1)
				return false;

			final ButtonElement button = (ButtonElement) this.component;
            if (null == button)
				return false;

            final GuiEngine page = button.getPage();
            if (null == page)
	            return false;

            // Hide IME
            final PageViewController controller = this.getPageController();
            if (null != controller)
                controller.hideKeyboard(null);

            // Start capturing this press
			this.capturingEvents = true;

			// Disabled for the length of the press; releasePress turns it back on.
			this.setPageTouchEnabled(false);

			// Fire pressed events
			ScriptBridge script = page.getEventDispatcher();
			if (null != script)
			{
				final String join = button.getJoinName();
				script.fireEvent(Events.EventType.ObjectPressed, join, button.getJoinName(), 1, button.getJoinProps(), button.getTags());
			}

            // Notify the page of presses on joined buttons
            final int join = button.getJoinNumber();
            if (0 != join)
	            page.sendPress(button);

            // Simulated buttons set their own state
            if (button.isSimulated())
            {
	            // Turn on
	            this.active = true;
	            this.applyRenderState();

	            // Is this state "pressed" or "released"? Special status for simulated double state buttons
	            final String key = (button.isSimulatedDouble() && TextUtils.parseInt(button.getValue()) != 0) ? "0" : "1";
	            final ListElement list = button.getList();
	            if (null == list && join != 0)
	            {
	            	// Push update to page handler
	                page.applyJoinChange(PropertyMap.of(button.getJoinName(), "key", key, "value", "d", "type"));
	            }
	            else
	            {
		            // Set text
		            button.setValue(key);
	                if (null != list)
	                {
		                // Set in list
		                final String set = String.format(null, "%c%d", new Object[] { button.getTypeChar(), join });
		                list.setItemValue(set, key, button.getListIndex());

		                // Fire events
		                if (join != 0 && null != script)
		                	script.fireListEvent(Events.EventType.JoinChanged, list, button.getListIndex(), set);
	                }
	            }
            }

			// Schedule immediate actions
			List<ButtonCommand> actions = this.getCurrentActions();
			if (null != actions)
			{
				for (ButtonCommand command : actions)
				{
					if (command.type == ButtonCommand.ActionType.Press)
						this.scheduleAction(command);
				}
			}

	        // Play click sound (if enabled)
	        if (page.getProperties().getBoolean("buttonPressSound", false))
	        	page.getSoundPlayer().playResource(AppConfig.clickSound);
		}

		return true;
	}

	// Cancels pending button press activity immediately
	private boolean cancelPress()
	{
		// Returns false when no press is in progress, so the event is not consumed.
		if (!this.capturingEvents)
			return false;

		// Skip the page flip if there is no element or it is on screen
		this.releasePress(this.component == null || this.component.isOnScreen());
		this.applyRenderState();
		return true;
	}

	// Successfully completes button press upon finger up
	private boolean handleRelease()
	{
		// Must have component, and must be completing existing press
		boolean released = false;
		final Element element = this.component;

		if (this.capturingEvents)
		{
			this.releasePress(false);
			this.applyRenderState();
			released = true;
		}
		else if (null == element || element.getOpacity() == 0f)
		{
			// Do not allow invisible buttons to be released
			return false;
		}

		// Open the button's link, if any
		if (element != null)
		{
			final String link = ((ButtonElement) element).getHref();
			if (link != null && !link.isEmpty())
			{
				if (TextUtils.startsWithIgnoreCase(link, "cf://"))
				{
					// Embedded URL pushed to fusion
					String url = link.substring(5);
					if (!TextUtils.startsWithIgnoreCase(url, "http://") && !TextUtils.startsWithIgnoreCase(url, "https://"))
						url = "http://" + url;

					// Post and continue
					final Map<String, Object> payload = new HashMap<String, Object>(1);
					payload.put("buttonURL", url);
					EventBus.post("buttonHREFWasPressed", this, payload);
				}
				else
				{
					try
					{
						// Fix URL
						String url = link;
						if (!TextUtils.startsWithIgnoreCase(url, "http://") && !TextUtils.startsWithIgnoreCase(url, "https://"))
							url = "http://" + url;

						// Navigate to web page
						final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						this.getContext().startActivity(intent);
					}
					catch (Exception ex)
					{
						// Incorrect URL
						final GuiEngine page = element.getPage();
						if (null != page)
						{
							final String error = String.format(page.getContext().getString(UiResources.invalidButtonUrlMessage), link);
							EventBus.post("PUSH_ALERT", this, PropertyMap.of(2, "type", UiResources.invalidButtonUrlTitle, "title", error, "msg"));
						}
					}
				}
			}
		}

		return released;
	}
}
