/*
 * Hosts page views in a black, full-size ViewGroup and swaps the current page for a new one,
 * either at once or through a Transition's exit and enter animations. A ScaledContainer child
 * holds the pages and is sized from the page size times a scale, while an initially invisible HUD
 * view is centered on top. showPage adds the incoming page as nextPage and plays both animators
 * together, with this container as the listener; onAnimationEnd then releases the old page and
 * promotes nextPage. When there is no transition or building it throws, the swap happens
 * immediately. setPageSize must be called before showPage, since page layout params use pageSize.
 */
package com.braririx.droidviewer.transition;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.braririx.droidviewer.InfoHUDView;
import com.braririx.droidviewer.util.Size;
import com.braririx.droidviewer.view.PageView;

import java.util.ArrayList;
import java.util.List;

public final class TransitionContainer extends ViewGroup implements AnimatorListener {
    private final View hudView;
    private ScaledContainer contentView;
    private Size containerSize = new Size();
    private Size pageSize;
    private PageViewController.PageScaleMode scaleMode;
    private PageView currentPage;
    private PageView nextPage;
    private AnimatorSet transitionSet;

    /**
     * Inner holder for the pages, measured to the page size times the scale and clipping its
     * children.
     */
    static final class ScaledContainer extends ViewGroup {
        private Size size;
        private float scale;

        public ScaledContainer(Context context) {
            super(context);
        }

        public final void setSizeAndScale(Size size, float scale) {
            this.size = size;
            this.scale = scale;
            requestLayout();
        }

        @Override
        protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int maxWidth = 0;
            int maxHeight = 0;

            measureChildren(widthMeasureSpec, heightMeasureSpec);

            if (size == null) {
                setMeasuredDimension(maxWidth, maxHeight);
            } else {
                // Size is floored after scaling, e.g. 1024 × 0.75 gives 768; with no size set the
                // container measures 0 × 0.
                maxWidth = (int) Math.floor(size.width * scale);
                maxHeight = (int) Math.floor(size.height * scale);
                setMeasuredDimension(maxWidth, maxHeight);
            }
        }

        @Override
        protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int dx = 0;
            int dY = 0;
            int length = getChildCount();
            for (int i = 0; i < length; i++) {
                View view = getChildAt(i);
                // Every child is laid out at the origin and filling this container, so pages stack
                // on top of each other.
                view.layout(dx, dY, right - left, bottom - top);
            }
        }
    }

    public TransitionContainer(Context context, PageViewController.PageScaleMode pageScaleMode) {
        super(context);
        scaleMode = pageScaleMode;

        setBackgroundColor(Color.BLACK);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        contentView = new ScaledContainer(context);
        // Clipping keeps pages sliding from offscreen positions from drawing outside the page
        // area.
        contentView.setClipChildren(true);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        hudView = new InfoHUDView(context);
        hudView.setMinimumWidth(250);
        hudView.setMinimumHeight(50);
        hudView.setVisibility(View.INVISIBLE);

        // Added after contentView so it draws above the pages.
        addView(hudView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // An UNSPECIFIED mode keeps the previously stored width or height instead of using its
        // size.
        if ((View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED)) {
            containerSize.width = View.MeasureSpec.getSize(widthMeasureSpec);
        }

        if ((View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED)) {
            containerSize.height = View.MeasureSpec.getSize(heightMeasureSpec);
        }

        // Fall back to the parent's size when no usable measure spec was given
        if (containerSize.width == 0 || containerSize.height == 0) {
            View parent = (View) getParent();
            if (parent != null) {
                containerSize.width = parent.getWidth();
                containerSize.height = parent.getHeight();
            }
        }

        measureChildren(widthMeasureSpec, heightMeasureSpec);
        if (hudView != null) {
            // The HUD may be at most the container's size; onLayout centers it using its measured
            // size.
            hudView.measure(
                    MeasureSpec.makeMeasureSpec(containerSize.width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(containerSize.height, MeasureSpec.AT_MOST));
        }
        setMeasuredDimension(containerSize.width, containerSize.height);
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Nothing is positioned until both the container size and the page size are known.
        if (containerSize.width != 0 && containerSize.height != 0 && pageSize != null) {
            int l = 0;
            int t = 0;

            // Align the page area inside the container according to the scale mode
            switch (scaleMode) {
                case TOP_LEFT:
                    l = 0;
                    t = 0;
                    break;
                case TOP_CENTER:
                    // Example: container width 1280 and page width 1024 give l = 128; a page
                    // larger than the container gives a negative offset.
                    l = (containerSize.width - pageSize.width) / 2;
                    t = 0;
                    break;
                case TOP_RIGHT:
                    l = (containerSize.width - pageSize.width);
                    t = 0;
                    break;
                case BOTTOM_LEFT:
                    l = 0;
                    t = (containerSize.height - pageSize.height);
                    break;
                case BOTTOM_CENTER:
                    l = (containerSize.width - pageSize.width) / 2;
                    t = (containerSize.height - pageSize.height);
                    break;
                case BOTTOM_RIGHT:
                    l = (containerSize.width - pageSize.width);
                    t = (containerSize.height - pageSize.height);
                    break;
                default:
                    l = (containerSize.width - pageSize.width) / 2;
                    t = (containerSize.height - pageSize.height) / 2;
                    break;
            }

            right = l + pageSize.width;
            bottom = t + pageSize.height;
            contentView.layout(l, t, right, bottom);
            // Each page's element gets a frame at the page origin with the page size, the frame
            // that Transition uses for on- and offscreen positions.
            Rect bounds = new Rect(0, 0, pageSize.width, pageSize.height);

            if (currentPage != null) {
                currentPage.getElement().setFrame(bounds);
            }

            if (nextPage != null) {
                nextPage.getElement().setFrame(bounds);
            }
        }

        if (hudView != null) {
            int w = hudView.getMeasuredWidth();
            int h = hudView.getMeasuredHeight();

            // The HUD is centered on the whole container, not on the page area.
            int x = (getMeasuredWidth() - w) / 2;
            int y = (getMeasuredHeight() - h) / 2;

            hudView.layout(x, y, x + w, y + h);
        }
    }

    /**
     * Stores the unscaled size for layout params and alignment and passes size and scale to the
     * page holder.
     */
    public final void setPageSize(Size size, float scale) {
        pageSize = size;
        contentView.setSizeAndScale(size, scale);
    }

    public final void showPage(PageView page, Transition transition) {

        if (transition != null) {
            try {
                // A transition still running is ended first, so its new page becomes the current
                // one before this one leaves.
                if (transitionSet != null) {
                    // Ending a running set fires onAnimationEnd, which releases the old page and
                    // makes the pending page current before this swap begins.
                    transitionSet.end();
                }
                nextPage = page;
                nextPage.setVisibility(View.INVISIBLE);
                // Index 0 puts the incoming page behind the current one.
                contentView.addView(nextPage, 0, new LayoutParams(pageSize.width, pageSize.height));

                // Lay out the new page immediately so the animations start from its final frame
                forceLayout();
                // ORing the current size with the EXACTLY mode bits forms exact measure specs, so
                // the new page gets its frame synchronously.
                measure(getWidth() | MeasureSpec.EXACTLY, getHeight() | MeasureSpec.EXACTLY);
                layout(getLeft(), getTop(), getRight(), getBottom());

                List<Animator> animations = new ArrayList<>(2);
                if (currentPage != null) {
                    currentPage.clearAnimation();
                    // The outgoing page uses the reversed transition so it leaves toward the edge
                    // opposite to the one the new page enters from.
                    Animator exitAnim = transition.reverse().createExitAnimator(currentPage);
                    animations.add(exitAnim);
                }

                Animator enterAnim = transition.createEnterAnimator(contentView, nextPage);
                animations.add(enterAnim);

                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(animations);
                // This container's onAnimationEnd completes the swap once all animations in the
                // set finish.
                animSet.addListener(this);
                transitionSet = animSet;
                animSet.start();
                return;
            } catch (Exception e) {
                // On failure the new page is taken back out and shown directly through the
                // immediate path below.
                if (page.getParent() != null) {
                    contentView.removeView(page);
                }
                // The new page is no pending page of the swap below, and shows at once.
                nextPage = null;
                page.setVisibility(View.VISIBLE);
            }
        }

        // The immediate path releases both the current page and any pending page before adding the
        // new one.
        if (currentPage != null) {
            currentPage.clearAnimation();
            contentView.removeView(currentPage);
            currentPage.release();
            currentPage = null;
        }

        if (nextPage != null) {
            nextPage.clearAnimation();
            contentView.removeView(nextPage);
            nextPage.release();
            nextPage = null;
        }

        currentPage = page;
        contentView.addView(currentPage, 0, new LayoutParams(pageSize.width, pageSize.height));
    }

    @Override
    public final void onAnimationStart(Animator animation) {
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Does nothing when no page is pending, e.g. after the immediate path cleared nextPage.
        if (nextPage != null) {
            if (currentPage != null) {
                currentPage.clearAnimation();
                contentView.removeView(currentPage);
                currentPage.release();
            }

            currentPage = nextPage;
            nextPage = null;
            // Rebuilds the page once its entry animation has finished.
            currentPage.rebuild();
        }
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
    }
}
