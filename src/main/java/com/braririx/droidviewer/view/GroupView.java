/*
 * Shows a subpage as a view group: both constructors build one child view per template child
 * through ComponentView.createView, and an optional SubpageRef model supplies the state, theme and
 * touch blocking. For list use, selectItem and clearSelection put a copy of the template in place
 * of the shown element, so that list items are bound to the copy and the template is left
 * unaltered. syncChildren keeps each child view pointed at the matching element of that copy. The
 * transition animator is only held here, for callers to set and read.
 */
package com.braririx.droidviewer.view;

import android.content.Context;
import android.os.Build;
import android.view.View;

import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.ElementState;
import com.braririx.droidviewer.element.ListElement;
import com.braririx.droidviewer.element.PageState;
import com.braririx.droidviewer.element.Subpage;
import com.braririx.droidviewer.element.SubpageRef;
import com.braririx.droidviewer.util.WeakPropertyChangeSupport;
import com.nineoldandroids.animation.Animator;

import java.util.List;

public final class GroupView extends ElementView {
    protected boolean hiding;
    protected SubpageRef model;
    /**
     * List item bound by selectItem; reset to null on every call and set again only for an index
     * of 0 or above.
     */
    private PageState item;
    /**
     * Subpage the child views were built from; the shown element may later be a copy of it.
     */
    private Subpage template;

    /**
     * With a model, the view registers with the model's listener support and builds its
     * ElementState from the model. On Honeycomb and later, opacity, scale and rotation are applied
     * as view properties; older releases go through applyState. Children are added last, as in the
     * other constructor.
     */
    public GroupView(Context context, Subpage template, SubpageRef model) {
        super(context, template, template.getTheme());
        this.template = template;
        setClipChildren(template.isClip());

        // Any previous model is unhooked before the new one is taken, so the view keeps one
        // listener registration per model.
        if (model != this.model) {
            if (this.model != null) {
                final WeakPropertyChangeSupport listener = this.model
                        .getListener();
                if (listener != null) {
                    listener.removeListener(this);
                }
            }

            this.model = model;

            if (this.model != null) {
                final ElementState state = new ElementState(model);
                this.state = state;
                final WeakPropertyChangeSupport listener = this.model
                        .getListener();
                if (listener != null) {
                    listener.addListener(this);
                }
                setTheme(this.model.getTheme());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    setAlpha(state.opacity);
                    setScaleX(state.scale);
                    setScaleY(state.scale);
                    setRotation(state.zRotation);
                    setRotationX(state.xRotation);
                    setRotationY(state.yRotation);
                } else {
                    applyState();
                }

                requestLayout();
                invalidate();
            } else {
                // Without a model the state is cleared, and applyState runs with no state.
                state = null;
                applyState();
            }
        }

        final List<Element> elements = template.getChildren();
        for (final Element element : elements) {
            addView(ComponentView.createView(context, element));
        }
    }

    public GroupView(Context context, Subpage template) {
        super(context, template, template.getTheme());
        this.template = template;
        setClipChildren(template.isClip());

        final List<Element> elements = template.getChildren();
        for (final Element element : elements) {
            addView(ComponentView.createView(context, element));
        }
    }

    public final void setHiding(boolean hiding) {
        this.hiding = hiding;
    }

    public final SubpageRef getModel() {
        return model;
    }

    @Override
    protected final boolean blocksTouch() {
        // Without a model the view always blocks touches; with one it blocks only while the model
        // is visible.
        return model != null ? model.isVisible() : true;
    }

    private Animator transitionAnimator;
    public final Animator getTransitionAnimator() {
        return transitionAnimator;
    }

    /**
     * The previous animator gets cancel() only when a non-null one replaces it; passing null drops the
     * reference without that call.
     */
    public final void setTransitionAnimator(Animator animator) {
        if (animator != null && this.transitionAnimator != null) {
            this.transitionAnimator.cancel();
        }

        this.transitionAnimator = animator;
    }

    @Override
    public final void syncWithElement() {
        // No state means nothing to sync. When the model belongs to a page, the state is loaded
        // from the model instead of going through the superclass.
        final ElementState state = this.state;
        if (state != null) {
            final SubpageRef model = this.model;
            if (model != null && model.getPage() != null) {
                state.loadFrom(model);
            } else {
                super.syncWithElement();
            }
        }
    }

    private void syncChildren(boolean overwrite) {
        final Subpage current = (Subpage) element;
        final Subpage template = this.template;
        if (current != null && template != null) {
            final List<Element> oldChildren = template.getChildren();
            // While the shown element is still the template, a copy replaces it so that later list
            // bindings go to the copy. With overwrite, the copy and each of its children are
            // attached first.
            if (template == element) {
                final Subpage replacement = (Subpage) template.copy();
                if (overwrite) {
                    replacement.attach();
                    final List<Element> children = replacement.getChildren();
                    for (final Element element : children) {
                        element.attach();
                    }
                }

                setElement(replacement);

                // Point each child view at its counterpart in the copy
                final List<Element> children = replacement.getChildren();
                final int childCount = getChildCount();
                for (int i = 0; i < childCount; i++) {
                    final View view = getChildAt(i);
                    if (view instanceof ElementHost) {
                        final Element element = ((ElementHost) view).getElement();
                        // Each child view is matched by the position of its old element in the
                        // template's child list, so that element must be one of the template's
                        // children.
                        final int index = oldChildren.indexOf(element);
                        ((ElementHost) view).setElement(children.get(index));
                    }
                }
            } else if (!overwrite) {
                // When a copy is already shown, its children are reset from the template's
                // children by position; sources needs at least as many entries as targets.
                final List<Element> targets = current.getChildren();
                final List<Element> sources = template.getChildren();
                for (int i = 0, count = targets.size(); i < count; i++) {
                    targets.get(i).copyFrom(sources.get(i));
                }
            }
        }
    }

    /**
     * Detaches and drops the list item, then, if the element is the template, puts an attached
     * copy in its place. If a copy is already shown, syncChildren(true) leaves it as it is.
     */
    public final void clearSelection() {
        selectItem(null, -1);
        syncChildren(true);
    }

    /**
     * Index -1 clears the selection, detaching a shown copy and its children but never the
     * template. For index 0 or above, list must be non-null: syncChildren(false) prepares the
     * children first, then the element is attached to the list's item at that index.
     */
    public final void selectItem(ListElement list, int index) {
        if (element != null) {
            if (index == -1) {
                if (element != template && element != null) {
                    final List<Element> currentChildren = ((Subpage) element)
                            .getChildren();
                    for (Element e : currentChildren) {
                        e.detach();
                    }

                    element.detach();
                }
            }

            item = null;

            if (index >= 0) {
                syncChildren(false);
                item = list.getItem(index);
                element.attachToList(list, item, index);
            }
        }
    }
}
