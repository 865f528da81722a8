/*
 * Turns touches on a slider element into a 0..65535 position, sends it to control data channels
 * and page commands, and places indicator bubbles beside the slider. onTouchEvent drives the drag
 * state and calls handleTouch, which maps the pointer onto the range and either sends at once or
 * schedules a DelayedSend, keeping sends at least 250 ms apart while dragging. handleTouch and
 * DelayedSend share position, lastSentValue and lastSendTime, so a value already sent is not sent
 * again. The bubbles are sibling views in the parent ViewGroup; they are rebuilt when the element
 * or theme changes or on first layout, and updateBubbles moves them whenever the value or bounds
 * change.
 */
package com.braririx.droidviewer.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.braririx.droidviewer.core.ControlMessage;
import com.braririx.droidviewer.core.ControlRequest;
import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.Events.EventType;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.ScriptBridge;
import com.braririx.droidviewer.element.Slider;
import com.braririx.droidviewer.element.SliderIndicator;
import com.braririx.droidviewer.element.TextStyle;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.TextUtils;

import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SliderView extends ClippedImageView
{
	/**
	 * Minimum gap in milliseconds between sends while dragging, and the delay used for the pending
	 * DelayedSend.
	 */
	private static final int BASE_TIMER_MS = 250;

	/**
	 * Created lazily on the first send attempt and then reused.
	 */
	private DelayedSend pendingSend;
    /**
     * True from a single-pointer ACTION_DOWN until the matching UP or CANCEL.
     */
    private boolean dragging;
    /**
     * Bubble built from the active indicator, shown only while dragging.
     */
    private ImageTextView firstBubble;
    /**
     * Bubble built from the default indicator, shown when not dragging or when there is no active
     * bubble.
     */
    private ImageTextView secondBubble;
    /**
     * Set to -1 at ACTION_DOWN, so the first touch always counts as a change.
     */
    private int position;
    /**
     * Set to 0 at ACTION_DOWN, so the first delayed send runs at once.
     */
    private long lastSendTime;
    /**
     * Set to -1 at ACTION_DOWN, so no real position matches it.
     */
    private int lastSentValue;
    /**
     * Pointer that started the drag; events from other pointers are ignored.
     */
    private int pointerId;

	public SliderView (Context context, Element element)
	{
		super(context, element);
	}

	@Override
	protected final void dispose ()
	{
		pendingSend = null;
		super.dispose();
	}

	@Override
	protected final boolean showsValue ()
	{
		Slider slider = (Slider)component;
		// The value shows only for sliders with a join number or in simulation mode.
		return (slider != null  &&  (slider.getJoinNumber() != 0 ||
									 slider.isSim()));
	}

	@Override
	protected final void onAttachedToWindow ()
	{
		super.onAttachedToWindow();
		// Existing bubbles only need repositioning; otherwise a layout is requested so onLayout
		// can build them.
		if (firstBubble != null  ||  secondBubble != null)
			updateBubbles();
		else
			requestLayout();
	}

	@Override
	protected final void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		// Bubbles are built on the first layout, since rebuildBubbles needs the parent; without
		// indicators they stay null and this is retried on each layout.
		if (firstBubble == null  &&  secondBubble == null)
			rebuildBubbles();
		updateBubbles();
	}

	@Override
	public final void setElement (Element element)
	{
		super.setElement(element);
		// Drops any scheduled send of the old element's value and builds bubbles from the new
		// element's indicators.
		cancelPendingSend();
		rebuildBubbles();
	}

	@Override
	protected final void handlePropertyChange (PropertyChangeEvent pce)
	{
		if (pce.getSource() == component)
		{
			GuiEngine page = component.getPage();
			if (page == null)
				return;
			String property = pce.getPropertyName();
			Object newValue = pce.getNewValue();
			if (property.equals("alpha"))
			{
				float alpha = (Float)newValue;
				// Alpha changes on the slider are mirrored onto each bubble, gated per bubble by
				// the page's transition manager.
				if (firstBubble != null  &&
					!page.getTransitionManager().addFloatAnimation(firstBubble, component,
													    "alpha",
													    (Float)pce.getOldValue(),
													    alpha))
					firstBubble.setAlpha(alpha);
				if (secondBubble != null  &&
					!page.getTransitionManager().addFloatAnimation(secondBubble, component,
													    "alpha",
													    (Float)pce.getOldValue(),
													    alpha))
					secondBubble.setAlpha(alpha);
			}
		}
		super.handlePropertyChange(pce);
	}

	@Override
	protected final boolean onThemeChanged (TextStyle style)
	{
		super.onThemeChanged(style);
		// Bubbles are recreated for the new style; false is returned whatever super returned.
		rebuildBubbles();
		return false;
	}

	@Override
	protected final boolean acceptsValue (Object obj, String value)
	{
		// A value from outside the touch path moves position directly; every value is accepted.
		position = TextUtils.parseInt(value);
		updateBubbles();
		return true;
	}

	@Override
	protected final boolean setBoundsInternal (Rect r, boolean xform)
	{
		boolean result = super.setBoundsInternal(r, xform);
		// Bubble positions derive from renderState.frame, so they follow every bounds change.
		updateBubbles();
		return result;
	}

    private void cancelPendingSend ()
    {
        // Only the posted callback is removed; the DelayedSend object stays for reuse.
        if (pendingSend != null)
            removeCallbacks(pendingSend);
    }

	private boolean triggerAction (String command, int value)
	{
		// Returns false for a null or empty command, a missing slider or a missing page; otherwise
		// returns what runCommand reports.
		if (command == null  ||  command.isEmpty())
			return false;
		Slider slider = (Slider)component;
		if (slider == null)
			return false;
		GuiEngine page = slider.getPage();
		if (page == null)
			return false;
		Map<String, String> extra = slider.getJoinProps();
		// The extras carry the join properties plus [sliderval], the slider's formatting of the
		// raw value.
		extra.put("[sliderval]", slider.formatValue(value));
		return page.runCommand(command, extra);
	}

	private void handleTouch (MotionEvent event)
	{
		Slider slider = (Slider)component;
		if (slider == null)
			return;
		GuiEngine page = slider.getPage();
		if (page == null)
			return;
		int index = event.findPointerIndex(pointerId);
		if (index == -1)
			return;

		boolean changed = false;
		int x = (int)event.getX(index);
		int y = (int)event.getY(index);
		Rect frame = renderState.frame;
		final int width = frame.width();
		final int height = frame.height();
		// map the touch point onto the 0..65535 analog range
		int newPosition;
		// Example: horizontal, 200 px wide, x=50 gives 65535*50/200 = 16383.75, truncated to
		// 16383; inverted uses 150 and gives 49151. Points outside the frame clamp, so the result
		// stays in 0..65535. Vertical sliders use height - y, so the top end is 65535 unless
		// inverted.
		if (slider.isHorizontal())
			newPosition = Math.min(65535, (int)(65535f * (slider.isInverted()
																 ? Math.min(width, Math.max(0, width - x))
																 : Math.min(width, Math.max(0, x))) / width));
		else
			newPosition = Math.min(65535, (int)(65535f * (slider.isInverted()
																 ? Math.min(height, Math.max(0, y))
																 : Math.min(height, Math.max(0, height - y))) / height));
		if (position != newPosition)
		{
			changed = true;
			position = newPosition;
		}

		int action = event.getActionMasked();
		boolean isSameAsLastSent = (lastSentValue == newPosition);
		// A repeated value still goes out on DOWN and UP so press and release commands run, but
		// the join value itself is then not resent to the channels.
		boolean mustSendNow = isSameAsLastSent  &&
                              (action == MotionEvent.ACTION_DOWN  ||
                               action == MotionEvent.ACTION_UP);

		String join = null;
		String value = null;
		long now = System.currentTimeMillis();
		if (!isSameAsLastSent  ||  mustSendNow)
		{
			// while dragging, sends are throttled; the delayed send delivers the latest value
			if (action != MotionEvent.ACTION_MOVE  ||
				now - lastSendTime > BASE_TIMER_MS)
			{
				cancelPendingSend();
				List<ControlMessage> controllers;
				// Direct join sends go only to TYPE_NAME channels and only for sliders with a join
				// number.
				if (!mustSendNow  &&
					component.getJoinNumber() != 0  &&
                    !(controllers = page.getDataChannels(ControlRequest.TYPE_NAME)).isEmpty())
				{
					join = slider.getJoinName();
					value = Integer.toString(newPosition);
					for (ControlMessage controller : controllers)
						controller.sendKeyValue(join, value);
				}
				// Only a press or release command that ran counts as a send; channel sends alone
				// leave lastSentValue unchanged, so the DelayedSend still treats the value as
				// unsent.
				boolean didSend = false;
				switch (action)
				{
					case MotionEvent.ACTION_DOWN:
						if (triggerAction(slider.getPressCmd(), newPosition))
							didSend = true;
						break;

					case MotionEvent.ACTION_UP:
						if (triggerAction(slider.getReleaseCmd(), newPosition))
							didSend = true;
						break;
				}

				if (didSend)
				{
					lastSendTime = now;
					lastSentValue = newPosition;
				}
			}

			// The pending send runs right away when the last recorded send is over 250 ms old, as
			// after DOWN reset lastSendTime to 0; otherwise it fires 250 ms later with whatever
			// position is current then.
			if (pendingSend == null)
				pendingSend = new DelayedSend();
			else
				cancelPendingSend();
			if (now - lastSendTime > BASE_TIMER_MS)
			{
				pendingSend.run();
				removeCallbacks(pendingSend);
			}
			else
				postDelayed(pendingSend, BASE_TIMER_MS);
		}
		// Local updates and script events depend only on the position moving, not on whether a
		// send took place.
		if (changed)
		{
			if (join == null)
				join = slider.getJoinName();
			if (value == null)
				value = Integer.toString(newPosition);

			Map<String, String> extra = null;

			ScriptBridge dispatcher = page.getEventDispatcher();
			// In simulation mode the value is applied locally: on the slider when it has a list or
			// no join number, else through the page by join name.
			if (slider.isSim())
			{
				if (slider.getList() != null  ||
					slider.getJoinNumber() == 0)
					slider.setValue(value);
				else
					page.setValue(join, value);
				if (dispatcher != null)
				{
					EventType type = EventType.JoinChanged;
					if (dispatcher.hasListenersFor(type, slider))
					{
						extra = slider.getJoinProps();
						extra.put("[sliderval]", slider.formatValue(newPosition));
						String[] tags = slider.getTags();
						dispatcher.fireJoinEvent(type, join, join, newPosition, extra, tags);
					}
				}
			}

			if (dispatcher != null)
			{
				// During the DOWN call dragging has not yet been set and during UP it is already
				// cleared, so those report ObjectPressed and MOVE reports ObjectDragged.
				EventType eventType = (dragging
									   ? EventType.ObjectDragged
									   : EventType.ObjectPressed);

				if (dispatcher.hasListeners(eventType, join))
				{
					if (extra == null)
					{
						extra = slider.getJoinProps();
						extra.put("[sliderval]", slider.formatValue(newPosition));
					}
					dispatcher.fireJoinEvent(eventType, join, join, position,
											 extra, slider.getTags());
				}
			}
		}
	}

	private void updateBubbles ()
	{
		// Nothing is placed without bubbles, or when idle with only the active bubble, which stays
		// hidden then.
		if ((firstBubble == null  &&
			 secondBubble == null)  ||
			(!dragging  &&
			  secondBubble == null))
			return;
		Slider slider = (Slider)component;
		if (slider == null)
			return;
		Rect frame = renderState.frame;
		float width = frame.width();
		float height = frame.height();
		// Placement follows the element's stored value while the label follows position. Example:
		// value 16384 on a horizontal slider 200 px wide gives offset 0.250004 and offsetX =
		// floor(50.0008) = 50; vertical offsets are measured up from the bottom.
		double offset = TextUtils.parseDouble(component.getValue()) / 65535.0;
		if (slider.isInverted())
			offset = 1.0 - offset;
		float offsetX, offsetY, halfWidth = width / 2, halfHeight = height / 2;
		if (slider.isHorizontal())
		{
			offsetX = Math.min((float)Math.floor(offset * width), width);
			offsetY = halfHeight;
		}
		else
		{
			offsetX = halfWidth;
			offsetY = height - Math.min((float)Math.floor(offset * height), height);
		}
		String label = Integer.toString((int)slider.valueAt(position));
		if (firstBubble != null)
		{
			if (dragging)
			{
				SliderIndicator bubble = slider.getActiveIndicator();
				Point p = bubble.getOffset();
				// Centers the bubble on the value point, adds the indicator's own offset, then
				// shifts by the frame's left and top.
				int x = (int)(offsetX - firstBubble.getMeasuredWidth() / 2.0f) + p.x;
				int y = (int)(offsetY - firstBubble.getMeasuredHeight() / 2.0f) + p.y;
				firstBubble.setLabel(label);
				firstBubble.placeAt(x + frame.left, y + frame.top);
			}
			firstBubble.setVisibility(dragging ? VISIBLE : INVISIBLE);
		}
		if (secondBubble != null)
		{
			// The default bubble stands in during a drag when there is no active bubble.
			boolean show = (!dragging  ||  firstBubble == null);
			if (show)
			{
				SliderIndicator bubble = slider.getDefaultIndicator();
				Point p = bubble.getOffset();
				int x = (int)(offsetX - secondBubble.getMeasuredWidth() / 2.0f) + p.x;
				int y = (int)(offsetY - secondBubble.getMeasuredHeight() / 2.0f) + p.y;
				secondBubble.setLabel(label);
				secondBubble.placeAt(x + frame.left, y + frame.top);
			}
			secondBubble.setVisibility(show ? VISIBLE : INVISIBLE);
		}
	}

	private void rebuildBubbles ()
	{
		// Nothing is built until the view has a parent; old bubbles are removed first so a rebuild
		// leaves no duplicates.
		ViewGroup parent = (ViewGroup)getParent();
        if (parent != null)
        {
        	if (firstBubble != null)
        	{
        		firstBubble.clearAnimation();
        		parent.removeView(firstBubble);
        		firstBubble = null;
        	}
        	if (secondBubble != null)
        	{
        		secondBubble.clearAnimation();
        		parent.removeView(secondBubble);
        		secondBubble = null;
        	}
        	Slider slider = (Slider)component;
        	if (slider != null)
        	{
        		// Both bubbles are inserted at posn + 1, so the default bubble ends up right after
        		// this view and the active bubble after it, drawing above it.
        		final int posn = parent.indexOfChild(this);
        		SliderIndicator bubble = slider.getActiveIndicator();
        		if (bubble != null)
        		{
        			firstBubble = new ImageTextView(getContext(), bubble);
        			// Starts hidden; ACTION_DOWN makes it visible.
        			firstBubble.setVisibility(INVISIBLE);
        			parent.addView(firstBubble, posn + 1);
        		}
        		bubble = slider.getDefaultIndicator();
        		if (bubble != null)
        		{
        			secondBubble = new ImageTextView(getContext(), bubble);
        			parent.addView(secondBubble, posn + 1);
        		}
        	}
        }
	}

	private void showSecondBubble ()
	{
		// Callers clear dragging first, so updateBubbles then places and shows the default bubble.
		if (firstBubble != null)
			firstBubble.setVisibility(INVISIBLE);
		if (secondBubble != null)
			secondBubble.setVisibility(VISIBLE);
		updateBubbles();
	}

	@Override
  	public final boolean onTouchEvent (MotionEvent event)
	{
		boolean handled = false;
		// A slider with opacity at most 0.01 lets touches fall through.
		if (renderState != null  &&  renderState.opacity <= 0.01f)
			return false;

		if (component == null  ||  component.getPage() == null)
			return false;
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			{
				if (event.getPointerCount() == 1)
				{
					// These resets make the first handleTouch count as a change and send without
					// waiting.
					position = -1;
					lastSendTime = 0;
					lastSentValue = -1;
					pointerId = event.getPointerId(0);
					// The pressed join is applied before the first value send, and dragging is set
					// only afterwards.
					setDigitalJoin(true);
					handleTouch(event);
					dragging = true;
					// Page touch handling stays off for the whole drag and is restored on UP or
					// CANCEL.
					setPageTouchEnabled(false);
					if (firstBubble != null)
					{
						if (secondBubble != null)
							secondBubble.setVisibility(INVISIBLE);
						firstBubble.setVisibility(VISIBLE);
						updateBubbles();
					}
					handled = true;
				}
			}
			break;

			case MotionEvent.ACTION_UP:
			{
				setPageTouchEnabled(true);
				// Posted on every UP, even when no drag was active.
				EventBus.post("appIsInUse", this, null);
				if (dragging)
				{
					// dragging is cleared before the last handleTouch, so the release value is
					// handled as a press and the bubbles switch before ObjectReleased fires.
					dragging = false;
					showSecondBubble();
					setDigitalJoin(false);
					handleTouch(event);
					fireEvent(EventType.ObjectReleased);
					handled = true;
				}
			}
			break;

			case MotionEvent.ACTION_MOVE:
				if (dragging  &&
					event.findPointerIndex(pointerId) != -1)
				{
					handleTouch(event);
					handled = true;
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				if (dragging)
				{
					dragging = false;
					// Unlike UP, a cancel drops any scheduled send and does not handle the final
					// position.
					cancelPendingSend();
					showSecondBubble();
					setPageTouchEnabled(true);
					setDigitalJoin(false);
					fireEvent(EventType.ObjectReleased);
					handled = true;
				}
				break;
		}
		return handled;
	}

	private void fireEvent (EventType type)
	{
		Element e = component;
		if (e == null)
			return;
		GuiEngine page = component.getPage();
		if (page == null)
			return;
		ScriptBridge dispatcher = page.getEventDispatcher();
		if (dispatcher == null)
			return;
		String join = component.getJoinName();
		// Fires with the current position only when the page's dispatcher has listeners for this
		// join.
		if (dispatcher.hasListeners(type, join))
			dispatcher.fireJoinEvent(type, join, join, position,
									 component.getJoinProps(), component.getTags());
	}

	private void setDigitalJoin (boolean pressed)
	{
		Slider slider = (Slider)component;
		if (slider == null  ||  slider.getPressedJoin() == 0)
			return;
		GuiEngine page = slider.getPage();
		if (page == null)
			return;
		// Sets digital join key d<n>, for example d12 for pressed join 12, to 1 or 0 with
		// sendupdate; a null Locale applies no localization to the number.
		page.applyJoinChange(PropertyMap.of(pressed ? "1" : "0", "value",
										  String.format((Locale)null, "d%d", slider.getPressedJoin()), "key",
										  true, "sendupdate"));
	}

	/**
	 * Sends the latest position unless it was already sent. Joins go to TYPE_NAME channels only
	 * for a nonzero join number, and the drag macro always runs. Time and value are recorded even
	 * when no macro ran.
	 */
	final class DelayedSend implements Runnable
	{
		/**
		 * Outer view whose position and send bookkeeping this runnable reads and updates.
		 */
		private SliderView owner;

		DelayedSend ()
		{
			this.owner = SliderView.this;
		}

		@Override
		public final void run ()
		{
			int value = owner.position;
			// Skips a value already sent, for example by a press command.
			if (value == owner.lastSentValue)
				return;

			Slider slider = (Slider)owner.getElement();
			if (slider == null  ||  slider.getPage() == null)
				return;

			if (slider.getJoinNumber() != 0)
			{
				List<ControlMessage> controllers = slider.getPage().getDataChannels(ControlRequest.TYPE_NAME);
                if (!controllers.isEmpty())
                {
                    String join = slider.getJoinName();
                    String stringValue = Integer.toString(value);
                    for (ControlMessage controller : controllers)
                        controller.sendKeyValue(join, stringValue);
                }
			}

			owner.triggerAction(slider.getDragCmd(), value);
			owner.lastSendTime = System.currentTimeMillis();
			owner.lastSentValue = value;
		}
	}

}
