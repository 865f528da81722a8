/*
 * Builds page-transition settings from XML attributes or a property map and turns them into
 * nineoldandroids animators that slide and/or fade an element's view. Every constructor hands its
 * raw strings to configure, which normalizes type, easing, duration, fade flag and screen edge and
 * decides whether the transition is valid. createEnterAnimator and createExitAnimator call
 * createAnimator, which reads the element's state and page to compute offscreen and onscreen
 * positions. reverse() gives the leaving view a copy aimed at the opposite edge.
 * TransitionListener, attached to each animator, places the element when it starts and, when it
 * ends, clears the animator and hiding flag that createAnimator stored on a GroupView.
 */
package com.braririx.droidviewer.transition;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.ElementState;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.util.ParseUtils;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.Size;
import com.braririx.droidviewer.util.TextUtils;
import com.braririx.droidviewer.view.ElementHost;
import com.braririx.droidviewer.view.GroupView;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public final class Transition {
    /**
     * Set once by configure (or false for the no-argument constructor); the create methods return
     * null while it is false.
     */
    private final boolean valid;

    private String type;
    private String subType;
    private String ease;
    /**
     * Always derived in configure from a duration in seconds, so it is never zero: a zero input
     * becomes 500.
     */
    private long durationMillis;
    private boolean fade;
    /**
     * The edge the slide enters from (or leaves toward once reversed); bottom when no direction or
     * subtype names a known edge.
     */
    private ScreenEdge screenEdge;

    public static enum ScreenEdge {
        kScreenEdgeTop,
        kScreenEdgeBottom,
        kScreenEdgeLeft,
        kScreenEdgeRight
    }

    /**
     * Recognized transition types; configure turns any other name, including an empty one, into
     * "none".
     */
    private static ArrayList<String> types;

    static {
        types = new ArrayList(5);
        types.add("fade");
        types.add("moveIn");
        types.add("push");
        types.add("reveal");
        types.add("none");
    }

    /**
     * Accepted easing names; index 0, "linear", is the fallback for unknown or empty values.
     */
    private static ArrayList<String> easings = new ArrayList(4);
    static {
        easings.add("linear");
        easings.add("easeIn");
        easings.add("easeOut");
        easings.add("easeInOut");
    }

    /**
     * Default mapping from logical attribute keys to XML attribute names, all identical; a
     * caller-supplied map can rename the XML attributes the XML constructor reads.
     */
    private static HashMap<String, String> attributeNames = new HashMap(6);
    static {
        attributeNames.put("transition", "transition");
        attributeNames.put("subtype", "subtype");
        attributeNames.put("ease", "ease");
        attributeNames.put("time", "time");
        attributeNames.put("fade", "fade");
        attributeNames.put("direction", "direction");
    }

    /**
     * Both plain and "from"-prefixed spellings map to the same edge, so "left" and "fromLeft" both
     * give kScreenEdgeLeft.
     */
    private static HashMap<String, ScreenEdge> edgeByName = new HashMap(8);
    static {
        edgeByName.put("left", ScreenEdge.kScreenEdgeLeft);
        edgeByName.put("fromLeft", ScreenEdge.kScreenEdgeLeft);
        edgeByName.put("right", ScreenEdge.kScreenEdgeRight);
        edgeByName.put("fromRight", ScreenEdge.kScreenEdgeRight);
        edgeByName.put("top", ScreenEdge.kScreenEdgeTop);
        edgeByName.put("fromTop", ScreenEdge.kScreenEdgeTop);
        edgeByName.put("bottom", ScreenEdge.kScreenEdgeBottom);
        edgeByName.put("fromBottom", ScreenEdge.kScreenEdgeBottom);
    }

    /**
     * Yields a transition that is not valid, so both create methods return null for it.
     */
    public Transition() {
        valid = false;
    }

    /**
     * A null names map falls back to attributeNames; each value is looked up by the logical key,
     * so the map decides which XML attribute feeds each setting.
     */
    public Transition(Attributes xmlAttributes, HashMap<String, String> names) {
        double duration = 0.0;

        if (names == null) {
            names = attributeNames;
        }
        String typeName = ParseUtils.getTrimmedString(xmlAttributes, names.get("transition"), "");
        String subType = ParseUtils.getTrimmedString(xmlAttributes, names.get("subtype"), "");
        String ease = ParseUtils.getTrimmedString(xmlAttributes, names.get("ease"), "");
        // The time attribute is read directly rather than through ParseUtils so an absent or blank
        // value leaves duration at 0.0, which configure turns into the half-second default.
        String timeAttribute =
                xmlAttributes.getValue(names.get("time"));
        if (timeAttribute != null) {
            timeAttribute = timeAttribute.trim();
            if (!timeAttribute.isEmpty()) {
                // The value is in seconds; Double.valueOf throws NumberFormatException out of the
                // constructor for non-numeric text.
                duration = Double.valueOf(timeAttribute);
            }
        }
        boolean fade = ParseUtils.getBoolean(xmlAttributes, names.get("fade"), false);
        String direction = ParseUtils.getTrimmedString(xmlAttributes, names.get("direction"), "");
        valid = configure(typeName, subType, ease, duration, fade, direction);
    }

    public Transition(PropertyMap properties, HashMap<String, String> names) {
        // Properties are always read with the default attribute names
        HashMap<String, String> nameMap = attributeNames;

        String transitionName = properties.getString(nameMap.get("transition"), "");
        String subTypeName = properties.getString(nameMap.get("subtype"), "");
        String easeName = properties.getString(nameMap.get("ease"), "");
        // The default "0.0" parses to zero, which configure maps to the 500 ms default.
        String timeString = properties.getString(nameMap.get("time"), "0.0");
        double time = TextUtils.parseDouble(timeString);
        boolean fade = properties.getBoolean(nameMap.get("fade"), false);
        String directionName = properties.getString(nameMap.get("direction"), "");

        valid = configure(transitionName, subTypeName, easeName, time, fade, directionName);
    }

    /**
     * Used only by reverse() to build the opposite-direction copy from already normalized values.
     */
    private Transition(String type, String subType, String ease, double duration, boolean fade, String direction) {
        valid = configure(type, subType, ease, duration, fade, direction);
    }

    /**
     * Returns the validity flag. Example: type "bogus", fade false gives type "none" and false;
     * type "moveIn", time 1.5, direction "" with subtype "fromLeft" gives 1500 ms, left edge and
     * true.
     */
    private boolean configure(String typeName, String subType, String ease, double duration, boolean fade, String direction) {
        if (types.contains(typeName)) {
            type = typeName;
        } else {
            type = "none";
        }
        this.subType = subType;
        if (!easings.contains(ease)) {
            this.ease = easings.get(0);
        } else {
            this.ease = ease;
        }
        // A zero duration means the default of half a second
        durationMillis = (long)(1000.0 * (duration == 0.0 ? 0.5 : duration));
        // A "fade" type always fades, even when the fade attribute is false.
        this.fade = ((fade) || (type.equals("fade")));

        // An explicit direction wins; only when it is empty does the subtype name the edge.
        if (direction.isEmpty()) {
            direction = this.subType;
        }
        ScreenEdge screenEdge = edgeByName.get(direction);
        if (screenEdge == null) {
            this.screenEdge = ScreenEdge.kScreenEdgeBottom;
        } else {
            this.screenEdge = screenEdge;
        }
        // A "none" type is still valid when the fade flag is set, giving a fade-only animation.
        return (fade) || (!type.equals("none"));
    }

    /**
     * Fade and "none" have no direction, so the same instance is returned. Otherwise the edge is
     * mirrored, e.g. left becomes "right"; bottom and any other value fall to "top".
     */
    public final Transition reverse() {
        if (type.equals("fade")||type.equals("none")) {
            return this;
        }
        String newSubtype;
        switch (screenEdge) {
            case kScreenEdgeLeft:
                newSubtype = "right";
                break;
            case kScreenEdgeRight:
                newSubtype = "left";
                break;
            case kScreenEdgeTop:
                newSubtype = "bottom";
                break;
            default:
                newSubtype = "top";
                break;
        }
        // The mirrored edge is passed as the direction so it overrides the unchanged subtype;
        // durationMillis is converted back to seconds because configure multiplies by 1000 again.
        return new Transition(type, subType, ease, durationMillis/1000.0, fade, newSubtype);
    }

    public final boolean isValid() {
        return valid;
    }

    @Override
    public final String toString() {
        return String.format("<%s type=%s subType=%s ease=%s duration=%.2f valid=%b fade=%b",
                getClass().getSimpleName(), type, subType, ease, (float) durationMillis, valid, fade);
    }

    /**
     * Inner listener for one view's animator; the five-argument form carries the element's target
     * frame and the pixel start position used to place it before the first frame.
     */
    final class TransitionListener implements AnimatorListener {
        private final boolean reverse;
        private final View view;
        private boolean started;
        private final Rect bounds;
        /**
         * Start position in scaled pixels, as computed by createAnimator; converted into a
         * translation relative to the frame in onAnimationStart.
         */
        private final int offsetX;
        private final int offsetY;

        public TransitionListener(View view, boolean reverse) {
            this.view = view;
            this.reverse = reverse;
            bounds = null;
            offsetX = 0;
            offsetY = 0;
        }

        public TransitionListener(View view, boolean reverse, Rect bounds, int offsetX, int offsetY) {
            this.view = view;
            this.reverse = reverse;
            this.bounds = bounds;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        @Override
        public final void onAnimationCancel(Animator animation) {
            // started records that onAnimationCancel was called; onAnimationEnd treats an
            // animation that never got that far differently.
            started = true;
        }

        @Override
        public final void onAnimationRepeat(Animator animation) {
        }

        @Override
        public final void onAnimationStart(Animator animation) {

            // The view is hidden while its frame and translation change and shown again at the end
            // of this method, so the intermediate placement is never drawn.
            view.setVisibility(View.INVISIBLE);

            if (bounds != null) {
                int xOffset = 0;
                int yOffset = 0;
                Element element;
                // GroupView exposes its element through getModel, other hosts through getElement,
                // so the view must be one of the two or the cast fails.
                if (view instanceof GroupView) {
                    element = ((GroupView)view).getModel();
                } else {
                    element = ((ElementHost)view).getElement();
                }
                if (element != null) {
                    GuiEngine page = element.getPage();
                    if (page != null) {
                        // Translation is the start position minus the frame's scaled origin.
                        // Example: offsetX -100 and scalePixels(bounds.left) 200 give xOffset
                        // -300, putting the element at the offscreen start.
                        xOffset = offsetX - page.scalePixels(bounds.left);
                        yOffset = offsetY - page.scalePixels(bounds.top);
                    }

                    // Without a page the translation stays 0, so the element sits at its frame.
                    element.setFrame(this.bounds);
                    element.setXTranslation(xOffset);
                    element.setYTranslation(yOffset);
                }
            }

            view.setVisibility(View.VISIBLE);
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            GroupView groupView = null;
            if (view instanceof GroupView) {
                groupView = (GroupView)view;
            }

            // For an exit that was not cancelled the leaving view ends hidden; hiding is cleared
            // for any exit on a GroupView, cancelled or not.
            if (reverse) {
                if (!started) {
                    view.setVisibility(View.INVISIBLE);
                }

                if (groupView != null) {
                    groupView.setHiding(false);
                }
            }
            if (groupView != null) {
                Animator transitionAnimation;
                transitionAnimation = groupView.getTransitionAnimator();

                // Acts only when getTransitionAnimator() returns this very animation; any other value
                // leaves the view's state alone.
                if (transitionAnimation == animation) {
                    // Releases the shared slot so the next createAnimator starts from the frame or
                    // offscreen position instead of the current translation.
                    groupView.setTransitionAnimator(null);

                    // A completed exit resets translation so a later showing of the same element
                    // starts from its frame.
                    if ((!started) && (reverse)) {
                        Element e = groupView.getModel();
                        if (e != null) {
                            e.setXTranslation(0);
                            e.setYTranslation(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the parent, the view, its element or the page's view controller is missing,
     * or when the transition neither fades nor moves.
     */
    private Animator createAnimator(View parent, ElementHost view, boolean reverse) {

        if ((parent == null) || (view == null)) {
            return null;
        }

        // Only GroupView can store the running animator and hiding flag; other ElementHost views
        // get animators without that shared state.
        GroupView groupView = null;
        if (view instanceof GroupView) {
            groupView = (GroupView)view;
        }
        Element element = null;
        if (groupView != null) {
            element = groupView.getModel();
        } else {
            element = view.getElement();
        }

        if (element == null) {
            return null;
        }

        GuiEngine page = element.getPage();
        PageViewController listener = page.getPageViewController();
        if (listener == null) {
            return null;
        }
        ElementState state = element.getState();
        // Offscreen positions use the primary layout in portrait and the secondary one otherwise.
        Size pageSize = listener.isPortrait() ? page.getPrimaryLayout() : page.getSecondaryLayout();
        // Unknown easings cannot reach here because configure normalizes them to "linear", which
        // selects LinearInterpolator.
        BaseInterpolator interpolator = ease.equals("easeIn") ? new AccelerateInterpolator() : ease.equals("easeOut") ? new DecelerateInterpolator() : ease.equals("easeInOut") ? new AccelerateDecelerateInterpolator() : new LinearInterpolator();

        Animator fadeAnim = null;

        if (fade) {
            if (reverse) {
                // Entering fades from transparent up to the element's own opacity, and leaving
                // fades from that opacity to zero, so a partly transparent element keeps its
                // opacity.
                fadeAnim = ObjectAnimator.ofFloat(view, "alpha", new float[]{state.opacity, 0.0F});
            } else {
                fadeAnim = ObjectAnimator.ofFloat(view, "alpha", new float[]{0.0F, state.opacity});
            }

        }

        Animator positionAnim = null;
        boolean moveInTransition = this.type.equals("moveIn");
        boolean pushTransition = this.type.equals("push");
        boolean reveal = this.type.equals("reveal");
        TransitionListener transitionListener = null;
        if ((moveInTransition) || (pushTransition) || (reveal)) {
            Rect rect = state.frame;
            // A copy of the frame, moved so it touches the chosen edge from outside. Example:
            // frame (100,200,300,400) on the left edge becomes left -200, top 200; on the right
            // edge with page width 1024 it becomes left 1024.
            Rect offscreenRect = new Rect(rect);

            // Frame just outside the page on the transition's screen edge
            if (this.screenEdge == ScreenEdge.kScreenEdgeLeft) {
                offscreenRect.offsetTo(-rect.width(), rect.top);
            } else if (this.screenEdge == ScreenEdge.kScreenEdgeRight) {
                offscreenRect.offsetTo(pageSize.width, rect.top);
            } else if (this.screenEdge == ScreenEdge.kScreenEdgeTop) {
                offscreenRect.offsetTo(rect.left, -rect.height());
            } else {
                offscreenRect.offsetTo(rect.left, pageSize.height);
            }

            // Only one axis is animated: x for left/right edges, y for top/bottom; the other
            // coordinate stays at the frame.
            boolean horizontalTransition = (this.screenEdge == ScreenEdge.kScreenEdgeLeft) || (this.screenEdge == ScreenEdge.kScreenEdgeRight);

            int startX;
            int startY;

            // A running transition continues from the current translated position
            if ((groupView != null) && (groupView.getTransitionAnimator() != null)) {
                startX = page.scalePixels(rect.left) + state.xTranslation;
                startY = page.scalePixels(rect.top) + state.yTranslation;
            } else {
                // Entering runs offscreen to frame, exiting runs frame to offscreen; both ends go
                // through scalePixels because the frame and page sizes are in unscaled units.
                startX = page.scalePixels(reverse ? rect.left : offscreenRect.left);
                startY = page.scalePixels(reverse ? rect.top : offscreenRect.top);
            }

            int endX = page.scalePixels(reverse ? offscreenRect.left : rect.left);
            int endY = page.scalePixels(reverse ? offscreenRect.top : rect.top);

            // The listener gets the frame and start point so onAnimationStart can place the
            // element at the start before the first frame.
            transitionListener = new TransitionListener((View) view, reverse, rect, startX, startY);

            if (horizontalTransition) {
                positionAnim = ObjectAnimator.ofFloat(view, "x", new float[]{startX, endX});
            } else {
                positionAnim = ObjectAnimator.ofFloat(view, "y", new float[]{startY, endY});
            }
        }

        Animator animation = null;

        // With both a fade and a slide they run together in one AnimatorSet, which receives the
        // shared duration and interpolator below.
        if ((fadeAnim != null) && (positionAnim != null)) {
            AnimatorSet animationSet = new AnimatorSet();
            animationSet.playTogether(new Animator[]{fadeAnim, positionAnim});
            animation = animationSet;
        } else if (fadeAnim != null) {
            animation = fadeAnim;
        } else if (positionAnim != null) {
            animation = positionAnim;
        }
        if (animation != null) {
            animation.setDuration(durationMillis);
            animation.setInterpolator(interpolator);

            if (groupView != null) {
                // Storing the animator lets a later call detect a running transition and lets the
                // listener clear only its own animation; hiding marks an exit in progress until
                // the listener clears it.
                groupView.setTransitionAnimator(animation);
                groupView.setHiding(reverse);
            }
            // Fade-only animations get the listener without bounds, so onAnimationStart only toggles visibility.
            if (transitionListener == null) {
                transitionListener = new TransitionListener((View) view, reverse);
            }
            animation.addListener(transitionListener);
        }
        return animation;
    }

    public final Animator createExitAnimator(ElementHost view) {
        // Exit animators run in reverse inside the view's current parent.
        return !this.valid ? null : createAnimator((View) ((View) view).getParent(), view, true);
    }

    public final Animator createEnterAnimator(View parent, ElementHost view) {
        // Null is returned for an invalid transition without building anything.
        return !this.valid ? null : createAnimator(parent, view, false);
    }
}
