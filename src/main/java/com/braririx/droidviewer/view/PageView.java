/*
 * Hosts a page element's child views for one orientation: primary uses the portrait objects and
 * theme, otherwise the landscape ones. The constructor builds the children once in
 * populateChildren. It also records `order`, the page's element sequence with slider indicators
 * after their slider and topmost sub-page refs moved to the end, and it fetches missing resources.
 * Sub-page refs are shown as GroupViews tracked in itemViews. A change of a ref's "value"
 * schedules a rebuild, which is posted to the UI thread while attached and otherwise deferred
 * until attach. rebuild adds, shows or hides GroupViews to match each ref, playing all enter and
 * exit animators as one set whose end removes leftover hidden groups.
 */
package com.braririx.droidviewer.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.InputField;
import com.braririx.droidviewer.element.PageElement;
import com.braririx.droidviewer.element.Slider;
import com.braririx.droidviewer.element.SliderIndicator;
import com.braririx.droidviewer.element.Subpage;
import com.braririx.droidviewer.element.SubpageRef;
import com.braririx.droidviewer.element.TextStyle;
import com.braririx.droidviewer.element.WebviewElement;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.event.EventTask;
import com.braririx.droidviewer.transition.Transition;
import com.braririx.droidviewer.util.ParseUtils;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.Size;
import com.braririx.droidviewer.util.TextUtils;
import com.braririx.droidviewer.util.UiResources;
import com.braririx.droidviewer.util.WeakPropertyChangeSupport;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class PageView extends ElementView implements Animator.AnimatorListener {
	
	private boolean needsRebuild;
	private final boolean primary;

	private Runnable pendingRebuild;

	private Rect bounds;

	private final List<GroupView> itemViews = new ArrayList<GroupView>();
	private final List<Object> order;

	public PageView(Context context, Element element, TextStyle cachedTextStyle, boolean primary) {
		super(context, element, cachedTextStyle);
		this.primary = primary;

		PageElement elem = (PageElement)element;
		setTheme(primary ? elem.getPortraitTheme() : elem.getLandscapeTheme());
		order = new ArrayList<Object>(primary ? elem.getPortraitObjects().size() : elem.getLandscapeObjects().size());
		populateChildren();
		
		EventBus.register("memoryWarningNotification", null, this, memoryWarningAction);
	}
	
	@Override
	public void release() {
		itemViews.clear();
		order.clear();
		super.release();
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A rebuild requested while detached only set needsRebuild, so it is scheduled here.
		if(needsRebuild) {
			scheduleRebuild();
		}

		if(element == null) return;
		final GuiEngine page = element.getPage();
		if(page == null) return;
		final InputField input = page.getKeyboardField(primary);
		// The keyboard field is refocused only if it belongs to this page. The search is posted so
		// it runs on a later pass of the UI queue rather than inside attachment.
		if(input != null && order.contains(input)) {
			post(new Runnable() {
				public void run() {
					int numChildren = getChildCount();
					for(int i = 0; i < numChildren; ++i) {
						View child = getChildAt(i);
						if(child instanceof EditTextView && ((EditTextView)child).getElement() == input) {
							((EditTextView)child).focusEditText();
						}
					}
				}
			});
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Dropping the queued rebuild keeps rebuild from running while detached.
		if(pendingRebuild != null) {
			removeCallbacks(pendingRebuild);
			pendingRebuild = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Records the size at origin 0,0 for getLocalBounds. It stays null until the first layout,
		// and until then the superclass bounds are used.
		bounds = new Rect(0, 0, r - l, b - t);
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onPropertyChanged(PropertyChangeEvent evt) {
		if(evt.getSource() instanceof SubpageRef 
				&& evt.getPropertyName().equals("value")) {
			
			// Only a change in the integer value triggers a rebuild. For example "0" to "2"
			// rebuilds, while "1" to "1" falls through to the superclass.
			if(ParseUtils.toInt(evt.getOldValue()) != ParseUtils.toInt(evt.getNewValue())) {
				scheduleRebuild();
				return;
			}
		}
		
		super.onPropertyChanged(evt);
	}
	
	@Override
	protected boolean applyFrame(Rect rect, boolean animate) {
		// The frame is only stored in state. The animate flag is ignored and true is returned.
		if(state != null) {
			state.frame.set(rect);
		}
		return true;
	}
	
	@Override
	public Rect getLocalBounds() {
		return bounds != null ? bounds : super.getLocalBounds();
	}

	private void populateChildren() {
		final PageElement page = (PageElement)element;
		if(page == null) return;
		final GuiEngine engine = page.getPage();
		if(engine == null) return;

		// Cleared here and set again when an effect-driven ref is skipped, so that a later rebuild
		// creates that ref's view with its enter animation.
		needsRebuild = false;

		final List<Element> parents = primary ? page.getPortraitObjects() : page.getLandscapeObjects();

		final List<SubpageRef> topmost = new ArrayList<SubpageRef>();
		final List<GroupView> pendingAdd = new ArrayList<GroupView>();

		// Resource collection runs only for a non-default, non-zipped GUI. The linked sets drop
		// duplicate names and keep first-seen order.
		boolean recache = !engine.isDefaultGui() && !engine.isZipped();
		final LinkedHashSet<String> missingImages = new LinkedHashSet<String>();
		final LinkedHashSet<String> missingSpritesheets = new LinkedHashSet<String>();
		final LinkedHashSet<String> missingFonts = new LinkedHashSet<String>();

		if(recache) {
			page.collectResources(missingImages, missingSpritesheets, missingFonts);
		}

		for(Element parent : parents) {
			if(recache) {
				parent.collectResources(missingImages, missingSpritesheets, missingFonts);
			}

			if(parent instanceof SubpageRef) {
				SubpageRef ref = (SubpageRef)parent;
				boolean isTopmost = ref.isTopmost();
				boolean addGroup = true;
				// Refs with a join number are listened to for "value" changes. A value parsing to
				// 0 means hidden, so no group view is created yet.
				if(parent.getJoinNumber() != 0) {
					WeakPropertyChangeSupport listener = parent.getListener();
					if(listener != null) {
						listener.addPropertyListener("value", this);
					}
					if(TextUtils.parseInt(parent.getValue()) == 0)
						addGroup = false;
				}
				else {
					// Refs without a join number but with a valid effect get no view now. They are
					// left for rebuild, so their entrance can be animated.
					final Transition current = ref.getCurrentEffect();
					final Transition effect = current != null ? current : ref.getPrimaryEffect();
					if(effect.isValid()) {
						needsRebuild = true;
						addGroup = false;
					}
				}
				// Topmost refs go into order after all other entries, and their views are added
				// last, which places them above the rest.
				if(isTopmost)
					topmost.add(ref);
				else
					order.add(ref);
				if(addGroup) {
					final Subpage group = engine.getGroup(ref.getSubpageName());
					GroupView view = new GroupView(getContext(), group, ref);
					if(isTopmost)
						pendingAdd.add(view);
					else
						addView(view);
					itemViews.add(view);
				}
				// Refs get only a GroupView here; they never receive a view from ComponentView.
				continue;
			}
			else {
				order.add(parent);
			}

			// Each slider's default and active indicators take positions in order right after the
			// slider. rebuild looks up ImageTextView children by those positions.
			if(parent instanceof Slider) {
				Slider slider = (Slider)parent;
				SliderIndicator indicator = slider.getDefaultIndicator();
				if(indicator != null) {
					order.add(indicator);
				}
				indicator = slider.getActiveIndicator();
				if(indicator != null) {
					order.add(indicator);
				}
			}

			View child = ComponentView.createView(getContext(), parent);
			addView(child);
		}

		for(GroupView pending : pendingAdd) {
			addView(pending);
		}
		order.addAll(topmost);

		if(recache) {
			engine.fetchResources(missingImages, missingSpritesheets, missingFonts);
		}
	}

	private void scheduleRebuild() {
		if(element == null) return;

		if(!attached) {
			needsRebuild = true;
			return;
		}

		if(pendingRebuild != null) removeCallbacks(pendingRebuild);
		else {
			pendingRebuild = new Runnable() {
				@Override
				public void run() {
					rebuild();
				}
			};
		}
		needsRebuild = true;
		post(pendingRebuild);
	}

	public void rebuild() {
		// A direct call cancels any queued run, so the same pass does not happen twice.
		if(pendingRebuild != null) {
			removeCallbacks(pendingRebuild);
		}

		final PageElement page = (PageElement)element;
		if(page == null) return;
		// onScreen decides whether onShow and onHide are called and whether effects are used. Off
		// screen, changes happen at once without animation.
		final boolean onScreen = attached && page.isOnScreen();
		
		GuiEngine engine = page.getPage();
		if(engine == null) return;
		final boolean firstRun = engine.isFirstRun();
		// On the first run, once load has been marked finished, rebuild does nothing.
		if(firstRun && engine.isLoadFinished()) {
			return;
		}
		
		List<Animator> animations = new ArrayList<Animator>();
		boolean viewRemoved = false;
		
		List<Element> parents = primary ? page.getPortraitObjects() : page.getLandscapeObjects();
		for(Element parent : parents) {
			if (parent instanceof SubpageRef) {
				SubpageRef ref = (SubpageRef) parent;
				boolean rendered = false;
				GroupView groupView = null;
				for (GroupView item : itemViews) {
					if (item.model == ref) {
						// A group's hiding flag is set while its hide effect runs.
						rendered = item.getVisibility() == VISIBLE && item.getParent() != null && !item.hiding;
						groupView = item;
						break;
					}
				}
				// Refs without a join number only need work when they are not rendered. Refs with
				// one act only when their rendered state differs from their value.
				if(ref.getJoinNumber() == 0) {
					if(rendered) continue;
				}
				else {
					boolean shown = TextUtils.parseInt(ref.getValue()) != 0;
					if(rendered == shown) continue;
					// A mismatch on the first run marks load finished, posts "PUSH_ALERT" with the
					// listed map, and stops before changing any view. Later first-run calls then
					// return early above.
					if(firstRun) {
						engine.markLoadFinished(true);
						EventBus.post("PUSH_ALERT", engine, PropertyMap.of(Integer.valueOf(1), "type", Integer.valueOf(UiResources.unregisteredDeviceTitle), "title", Integer.valueOf(UiResources.unregisteredDevice), "msg"));
						return;
					}

					if(!shown) {
						// Hide the sub-page, animated if it has an effect
						for (GroupView item : itemViews) {
							if (item.model == ref) {
								if(onScreen) {
									item.element.onHide();
									parent.onHide();
								}
								Transition current = onScreen ? ref.getPendingEffect() : null;
								Transition effect;
								if(current != null) {
									effect = current;
								}
								else {
									effect = onScreen ? ref.getSecondaryEffect() : null;
								}
								Animator animator = null;
								if (effect != null) {
									// The exit effect is the pending one, or else the secondary
									// effect. Without an animator the view is removed and released
									// immediately. With one, it stays until the set ends.
									animator = effect.createExitAnimator(item);
								}
								if (animator != null) {
									animations.add(animator);
								} else {
									item.clearAnimation();
									removeView(item);
									itemViews.remove(item);
									item.release();
									viewRemoved = true;
								}

								if(onScreen) {
									ref.setPendingEffect(null);
								}
								break;
							}
						}
						continue;
					}
				}

				if(groupView != null) {
					final Element group = groupView != null ? groupView.element : null;
					if(onScreen) {
						if(group != null) {
							group.onShow();
						}
						ref.onShow();
					}

					// A re-shown topmost ref moves to the end of order and to the front of the
					// drawing order.
					if(ref.isTopmost()) {
						order.remove(ref);
						order.add(ref);
						bringChildToFront(groupView);
					}

					final Transition current = onScreen ? ref.getCurrentEffect() : null;
					final Transition effect = current != null ? current : (onScreen ? ref.getPrimaryEffect() : null);

					// Without an enter animator the view is simply made visible.
					final Animator animator = effect != null ? effect.createEnterAnimator(this, groupView) : null;
					if(animator != null) {
						animations.add(animator);
					}
					else {
						groupView.setVisibility(VISIBLE);
					}
					if(onScreen) {
						ref.setCurrentEffect(null);
					}
					continue;
				}

				final Subpage group = engine.getGroup(ref.getSubpageName());
				groupView = new GroupView(getContext(), group, ref);
				if(ref.isTopmost()) {
					order.remove(ref);
					order.add(ref);
				}

				// Insert the new view before the first child that comes later in the page order
				int childCount = 0;
				final int numChildren = getChildCount();
				// Example: order [A, ref, B] with children for A and B. A's index 0 is not greater
				// than 1, and B's index 2 is, so the new view goes in at position 1. Children
				// whose model is not in order give -1 and never stop the scan.
				if(ref.isTopmost()) {
					childCount = numChildren;
				}
				else {
					int index = order.indexOf(ref);
					for(; childCount < numChildren; ++childCount) {

						Object childModel;

						final View child = getChildAt(childCount);
						int otherIndex = -1;
						if(child instanceof ImageTextView) {
							childModel = ((ImageTextView)child).getItem();
							otherIndex = order.indexOf(childModel);
						}
						else if(child instanceof GroupView) {
							childModel = ((GroupView)child).getModel();
							otherIndex = order.indexOf(childModel);
						}
						else if(child instanceof ElementHost) {
							childModel = ((ElementHost)child).getElement();
							otherIndex = order.indexOf(childModel);
						}

						if(otherIndex > index) {
							break;
						}
					}
				}

				itemViews.add(groupView);

				if(onScreen) {
					group.onShow();
					ref.onShow();
				}

				final Transition current = onScreen ? ref.getCurrentEffect() : null;
				final Transition effect = current != null ? current : (onScreen ? ref.getPrimaryEffect() : null);

				final Animator animator = effect != null ? effect.createEnterAnimator(this, groupView) : null;

				if(animator != null) {
					// The view starts invisible and its animator is added to this pass's set.
					groupView.setVisibility(INVISIBLE);
					animations.add(animator);
				}
				else {
					groupView.setVisibility(VISIBLE);
				}
				addView(groupView, childCount);

				if(onScreen) {
					ref.setCurrentEffect(null);
				}
			}
		}

		// All animators from this pass play together. This view listens, and onAnimationEnd runs at the end.
		if(!animations.isEmpty()) {
			AnimatorSet set = new AnimatorSet();
			set.playTogether(animations);
			set.addListener(this);
			
			set.start();
		}

		// postInvalidate is used because views were removed.
		if(viewRemoved) {
			postInvalidate();
		}
	}
	
	/**
	 * True when this view shows the portrait objects.
	 */
	public boolean isPrimary() {
		return primary;
	}
	
	@Override
	public void syncWithElement() {
		super.syncWithElement();

		final PageElement page = (PageElement)element;
		if(page != null && state != null) {
			GuiEngine engine = page.getPage();
			// The frame size comes from the engine's primary or secondary layout, scaled. Example:
			// with a 320x480 layout and scalePixels doubling, right becomes left plus 640.
			Size frame = primary ? engine.getPrimaryLayout() : engine.getSecondaryLayout();
			state.frame.right = state.frame.left + engine.scalePixels(frame.width);
			state.frame.bottom = state.frame.top + engine.scalePixels(frame.height);
			state.theme = primary ? page.getPortraitTheme() : page.getLandscapeTheme();
		}
	}

	// Animator listener callbacks
	
	@Override
	public void onAnimationCancel(Animator animator) {
	}
	
	@Override
	public void onAnimationStart(Animator animator) {
	}
	
	@Override
	public void onAnimationRepeat(Animator animator) {
	}
	
	@Override
	public void onAnimationEnd(Animator animator) {
		// Drop sub-page views left hidden once their animations are over
		final int childCount = getChildCount();
		// The loop counts down because removing a child shifts the indices after it. Only
		// invisible GroupViews whose element is null or off screen are dropped.
		for(int i = childCount - 1; i >= 0; --i) {
			View child = getChildAt(i);
			if(child.getVisibility() == INVISIBLE && child instanceof GroupView) {
				GroupView gv = (GroupView)child;
				final Element e = gv.getElement();
				if(e == null || !e.isOnScreen()) {
					gv.clearAnimation();
					removeViewsInLayout(i, 1);
					gv.release();
					itemViews.remove(gv);
				}
			}
		}
		postInvalidate();
	}

	// On low memory, removes hidden sub-page views that contain no web view
	private static final EventTask memoryWarningAction = new EventTask() {
		@Override
		public void run() {
			final PageView pv = (PageView)getEvent().getSource();
			final Element page = pv.element;
			if(page == null) return;
			final GuiEngine engine = page.getPage();
			if(engine == null) return;
			final int numChildren = pv.getChildCount();
			// Counting down keeps the indices valid while children are removed. Visible views and
			// non-group children are skipped.
			for(int i = numChildren; i-- > 0; ) {
				final View v = pv.getChildAt(i);
				if(v.getVisibility() == VISIBLE || !(v instanceof GroupView)) continue;
				final GroupView gv = (GroupView)v;
				final SubpageRef ref = gv.model;
				if(ref == null) continue;
				final Subpage s = engine.getGroup(ref.getSubpageName());
				boolean remove = true;
				// Any web view child keeps the hidden group alive.
				for(Element e : s.getChildren()) {
					if(e instanceof WebviewElement) {
						remove = false;
						break;
					}
				}
				if(remove) {
					pv.removeViewAt(i);
					// A later rebuild makes a new view for the ref once it is shown again.
					pv.itemViews.remove(gv);
					gv.release();
				}
			}
		}
	};
}
