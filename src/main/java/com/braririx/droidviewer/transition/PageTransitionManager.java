/*
 * Gathers the property animations of one page transition and plays them together as a single
 * AnimatorSet. start() opens a transition. registerElement() records which properties of which
 * element may animate, and addFloatAnimation() and addRectAnimation() queue an ObjectAnimator only
 * for accepted properties. runTransition() posts a runnable to the content view's handler; that
 * runnable joins the queued animators with play() and with(), applies duration, delay and
 * interpolator, tracks the entry in activeTransitions and starts the set. When the set ends or is
 * cancelled, the manager's listener looks the entry up and queues its script through the host's
 * event dispatcher.
 */
package com.braririx.droidviewer.transition;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.TypeEvaluator;
import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.util.TextUtils;
import com.braririx.droidviewer.view.ElementHost;
import com.braririx.droidviewer.view.GroupView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Collects the property animations of a page transition and runs them together.
 */
public final class PageTransitionManager implements Animator.AnimatorListener
{
    /**
     * Engine that supplies the page view controller, the JSON mapper and the script dispatcher;
     * release() nulls it, after which runScript() queues nothing.
     */
    GuiEngine host;

    /**
     * The transition being collected between start() and runTransition(); set and cleared together
     * with pendingAnimators and propertiesByElement.
     */
    TransitionEntry activeTransition;
    /**
     * Transitions whose animator sets are running. Created on the first posted run; an entry
     * leaves when onAnimationCancel or onAnimationEnd runs its script.
     */
    List<TransitionEntry> activeTransitions;
    /**
     * Animators queued by the add methods for the transition being collected; null outside a
     * transition, like propertiesByElement, whose null check in the add methods also guards this
     * list.
     */
    List<ObjectAnimator> pendingAnimators;
    /**
     * Property names registered per element by registerElement(). An element missing here gets no
     * animation unless its view is a GroupView whose model is registered, or its getList() is
     * non-null.
     */
    Map<Element, List<String>> propertiesByElement;

    public PageTransitionManager(GuiEngine host)
    {
        this.host = host;
    }

    /**
     * The list is detached before calling end() on each animator, so callbacks raised meanwhile find
     * no entry in findTransition(), run no script and never change the list being iterated.
     */
    public void release()
    {
        activeTransition = null;
        this.pendingAnimators = null;
        this.propertiesByElement = null;
        if (this.activeTransitions != null)
        {
            List<TransitionEntry> activeTransitions = this.activeTransitions;
            this.activeTransitions = null;
            for (TransitionEntry entry : activeTransitions)
            {
                entry.animator.end();
            }
        }
        host = null;
    }

    /**
     * True from start() until the transition is dropped: by runTransition() when no handler is
     * found, by its posted runnable, or by release(); collection calls made meanwhile still count.
     */
    public boolean isActive()
    {
        return activeTransition != null;
    }

    /**
     * Opens a new transition and replaces any that has not been run; the AnimatorSet is created
     * now but is filled and started only by the runnable that runTransition() posts. The
     * capacities are only hints.
     */
    public void start(long startDelay, long duration, int interpolatorType, String script, List args)
    {
        AnimatorSet animator = new AnimatorSet();
        activeTransition = new TransitionEntry(animator, script, args, startDelay, duration, interpolatorType);

        pendingAnimators = new ArrayList<ObjectAnimator>(4);
        propertiesByElement = new HashMap<Element, List<String>>(16);
    }

    /**
     * Does nothing unless start() opened a transition; the handler is reached through host, then
     * its page view controller, then that controller's content view, and any null link leads to
     * the immediate-script path.
     */
    public void runTransition()
    {
        // Without a handler of the content view the animations cannot run, so the entry script runs at once.
        if (activeTransition != null)
        {
            Handler handler;

            if (host == null)
                handler = null;
            else
            {
                PageViewController listener = host.getPageViewController();
                if (listener == null)
                    handler = null;
                else
                {
                    View view = listener.getContentView();
                    if (view == null)
                        handler = null;
                    else
                        handler = view.getHandler();
                }
            }
            if (handler == null)
            {
                activeTransition.runScript();
                activeTransition = null;
                pendingAnimators = null;
                propertiesByElement = null;
                return;
            }

            final TransitionEntry postedEntry = activeTransition;
            final List<ObjectAnimator> postedAnimators = pendingAnimators;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    TransitionEntry transitionEntry;
                    AnimatorSet animators;

                    // The entry and its list are the ones of this run, even if another transition
                    // started or release() ran since; the list holds whatever was collected up to
                    // the moment the runnable executes.
                    transitionEntry = postedEntry;
                    animators = transitionEntry.animator;
                    try
                    {
                        // When nothing was queued, sBuilder stays null and no child is added to
                        // the set.
                        Iterator<ObjectAnimator> it = postedAnimators.iterator();
                        AnimatorSet.Builder sBuilder = null;
                        while (it.hasNext())
                        {
                            ObjectAnimator animator = it.next();
                            if (sBuilder == null)
                            {
                                // The first animator goes to animators.play(); each later one goes to
                                // the object that call returned.
                                sBuilder = animators.play(animator);
                            }
                            else
                            {
                                sBuilder.with(animator);
                            }
                            // Below API 11 the entry is handed to each animator, so its onAnimationCancel and
                            // onAnimationEnd callbacks can call syncWithElement() on the target.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                            {
                                animator.addListener(transitionEntry);
                            }
                        }
                        // The manager is handed to the set, so its own onAnimationCancel and onAnimationEnd find the entry,
                        // run its script and remove it.
                        animators.addListener(PageTransitionManager.this);
                        // The set passes duration and interpolator on to each child animation,
                        // while the start delay delays the set as a whole.
                        animators.setDuration(transitionEntry.duration);
                        animators.setStartDelay(transitionEntry.startDelay);
                        // Values outside 0 to 3 set no interpolator, leaving the default of the
                        // animators.
                        switch (transitionEntry.interpolatorType)
                        {
                        case 0:
                            animators.setInterpolator(new AccelerateDecelerateInterpolator());
                            break;
                        case 1:
                            animators.setInterpolator(new AccelerateInterpolator());
                            break;
                        case 2:
                            animators.setInterpolator(new DecelerateInterpolator());
                            break;
                        case 3:
                            animators.setInterpolator(new LinearInterpolator());
                            break;
                        }
                        // Added before animators.start() below, so the callbacks can already find the
                        // entry.
                        if (activeTransitions == null)
                            activeTransitions = new LinkedList<TransitionEntry>();
                        activeTransitions.add(transitionEntry);
                    }
                    catch (Exception e)
                    {

                    }
                    // Cleared whether or not the setup above threw, which closes collection for
                    // this transition before its set starts.
                    activeTransition = null;
                    pendingAnimators = null;
                    propertiesByElement = null;
                    animators.start();
                }
            });
        }
    }

    /**
     * Queues a two-value float animation of the named view property and returns true when the
     * property is accepted. It returns false when no transition is open or the property is not
     * accepted. The element is looked up first, then for a GroupView its model. E.g. after
     * registerElement(e, "alpha"), a call for "alpha" returns true, and one for "x" returns false
     * unless e.getList() is non-null.
     */
    public boolean addFloatAnimation(View view, Element element, String propertyName, float startValue, float endValue)
    {
        boolean accept;

        if (propertiesByElement != null)
        {
            List<String> names = propertiesByElement.get(element);
            if (names == null)
            {
                if (view instanceof GroupView)
                {
                    names = propertiesByElement.get(((GroupView) view).getModel());
                }
            }
            // A non-null getList() accepts any property name without registration.
            accept = element.getList() != null || (names != null && names.contains(propertyName));
            if (accept)
            {
                // ObjectAnimator finds the property on the view by its name, so the view needs a
                // matching setter.
                pendingAnimators.add(ObjectAnimator.ofFloat(view, propertyName, new float[]
                { startValue, endValue }));
                return true;
            }
        }
        return false;
    }

    /**
     * Same acceptance rule as addFloatAnimation(); the Rect values are interpolated by a new
     * RectEvaluator for each animator.
     */
    public boolean addRectAnimation(View view, Element element, String propertyName, Rect startValue, Rect endValue)
    {
        boolean accept;

        if (propertiesByElement != null)
        {
            List<String> names = propertiesByElement.get(element);
            if (names == null)
            {
                if (view instanceof GroupView)
                {
                    names = propertiesByElement.get(((GroupView) view).getModel());
                }
            }
            accept = element.getList() != null || (names != null && names.contains(propertyName));
            if (accept)
            {
                pendingAnimators.add(ObjectAnimator.ofObject(view, propertyName, new RectEvaluator(),
                        new Object[]
                        { startValue, endValue }));
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a property for the element while a transition is open and is ignored otherwise.
     * Names are added without a duplicate check, which does not change the contains() test in the
     * add methods.
     */
    public void registerElement(Element element, String property)
    {
        if (activeTransition != null)
        {
            List<String> names = propertiesByElement.get(element);
            if (names == null)
            {
                names = new ArrayList<String>(4);
                propertiesByElement.put(element, names);
            }
            names.add(property);
        }
    }

    /**
     * Compares by identity against the set each entry owns; returns null after release() has
     * detached the list, or once the entry has been removed.
     */
    private TransitionEntry findTransition(Animator transition)
    {
        if (activeTransitions != null)
        {
            for (TransitionEntry entry : activeTransitions)
            {
                if (entry.animator == transition)
                    return entry;
            }
        }
        return null;
    }

    /**
     * Interpolates each edge separately and truncates toward zero: left 10 to 30 at fraction 0.5
     * gives 20, and 0 to 5 at 0.5 gives 2. A single Rect is reused and returned on every call, so
     * a returned value changes with the next evaluate().
     */
    public static final class RectEvaluator implements TypeEvaluator
    {
        private Rect result = new Rect();

        @Override
        public Object evaluate(float fraction, Object from, Object to)
        {
            Rect start = (Rect) from;
            Rect end = (Rect) to;
            result.left = start.left + (int) ((end.left - start.left) * fraction);
            result.top = start.top + (int) ((end.top - start.top) * fraction);
            result.right = start.right + (int) ((end.right - start.right) * fraction);
            result.bottom = start.bottom + (int) ((end.bottom - start.bottom) * fraction);
            return result;
        }
    }

    /**
     * Holds one transition's set, timing, interpolator choice and completion script. As a listener
     * on each animator, it calls syncWithElement() on the animated target when that animator ends
     * or is cancelled.
     */
    final class TransitionEntry implements Animator.AnimatorListener
    {
        private String script;
        private List args;
        public final long startDelay;
        public final long duration;
        public final int interpolatorType;
        public final AnimatorSet animator;
        private PageTransitionManager owner;

        public TransitionEntry(AnimatorSet animator, String script, List args, long startDelay, long duration,
                int interpolatorType)
        {
            this.owner = PageTransitionManager.this;
            this.animator = animator;
            this.script = script;
            this.args = args;
            this.startDelay = startDelay;
            this.duration = duration;
            this.interpolatorType = interpolatorType;
        }

        /**
         * Queues script.apply(null, args) on the host's dispatcher, with args as JSON, or [] when
         * args is null. E.g. script done with no args gives done.apply(null, []). The null Locale
         * formats without localization. Nothing is queued without a host or a script.
         */
        public final void runScript()
        {
            if (owner.host != null && script != null)
            {
                String formatState = args == null ? "[]" : TextUtils.toJson(args, owner.host.getJsonMapper());
                String command = String.format((java.util.Locale) null, "%s.apply(null, %s)", script, formatState);
                owner.host.getEventDispatcher().enqueueScript(command);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
            // The casts require the animation to be an ObjectAnimator whose target implements
            // ElementHost.
            ElementHost frame = (ElementHost) ((ObjectAnimator) animation).getTarget();
            frame.syncWithElement();
        }

        @Override
        public void onAnimationStart(Animator animation)
        {

        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            ElementHost frame = (ElementHost) ((ObjectAnimator) animation).getTarget();
            frame.syncWithElement();
        }
    }

    /**
     * Whichever of onAnimationCancel and onAnimationEnd arrives first runs the script; the entry is then removed, so the
     * other finds nothing and the script runs once.
     */
    @Override
    public void onAnimationCancel(Animator animation)
    {
        TransitionEntry entry = findTransition(animation);
        if (entry != null)
        {
            entry.runScript();
            // Reached only when findTransition() found the entry, so activeTransitions is non-null
            // here.
            activeTransitions.remove(entry);
        }
    }

    @Override
    public void onAnimationStart(Animator animation)
    {

    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        TransitionEntry entry = findTransition(animation);
        if (entry != null)
        {
            entry.runScript();
            activeTransitions.remove(entry);
        }
    }
}
