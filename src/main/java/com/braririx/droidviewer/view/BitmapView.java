/*
 * Shows an image element's bitmap. Loading is lazy and is started from onDraw. When the page
 * engine has no bitmap yet, the view sets failed and waits in onImageLoaded for a cache entry that
 * matches its local path, and it can show a centred spinner meanwhile. ReloadTask re-fetches http
 * and https sources at the element's refresh interval. The fields bitmap, failed, spinning and
 * scaled are shared by drawing, loading and sizing. A miss is not retried until onImageLoaded,
 * setElement or acceptsValue clears failed.
 */
package com.braririx.droidviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;

import com.braririx.droidviewer.cache.AssetCache;
import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.ElementState;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.ImageElement;
import com.braririx.droidviewer.event.Event;
import com.braririx.droidviewer.util.ParseUtils;
import com.braririx.droidviewer.util.SpinnerDrawable;
import com.braririx.droidviewer.util.TextUtils;
import com.braririx.droidviewer.util.UiResources;

import java.io.FileInputStream;
import java.io.InputStream;

public final class BitmapView extends ComponentView {
    private ReloadTask reloadTask;
    private SpinnerDrawable spinner;
    /**
     * Set when a load missed or a reload was started. While it is set, loadBitmap and onDraw do
     * not try again. It is volatile because ReloadTask and onImageLoaded also write it.
     */
    private volatile boolean failed;
    /**
     * True while the spinner should animate. It stays true across a detach, so onAttachedToWindow
     * can restart the animation.
     */
    private boolean spinning;
    /**
     * Set only by setBoundsInternal during an animated resize. onDraw then stretches the bitmap to
     * the view instead of drawing it at its own size.
     */
    private boolean scaled;

    private Bitmap bitmap;

    public BitmapView(Context context, Element element) {
        super(context, element);
    }

    @Override protected final void dispose() {
        // The spinner's callback is cleared so that the drawable no longer invalidates this view.
        reloadTask = null;

        if (spinner != null) {
            spinning = false;
            spinner.setCallback(null);
            spinner = null;
        }

        super.dispose();
    }

    /**
     * Resolves the bitmap for the element's current local path. It uses the engine's memory or
     * cache when it can. Otherwise it marks the miss and waits for onImageLoaded.
     */
    private void loadBitmap() {
        ImageElement element = (ImageElement) component;
        if (element == null)
            return;

        String source = element.getLocalPath();
        // An empty source resets the view to show nothing, and it also stops reload and image-load
        // waiting.
        if ((source == null) || source.isEmpty()) {
            cancelReload();
            bitmap = null;
            failed = false;
            cancelImageLoad();
            return;
        }

        // A known miss, or a view with no window, makes no new attempt.
        if (failed || !attached)
            return;

        boolean inMemory = element.getPage().hasBitmap(source);

        // Defer loading from file while there is no render state or while the hosting list says so.
        boolean deferLoad = (renderState == null);
        // When the element sits in a list whose grandparent view is a DataListView, the list's
        // scrolling flag replaces the render-state test. A bitmap already in memory is loaded even
        // while the list scrolls.
        if (component.getList() != null) {
            ViewParent refreshParent = getParent();
            if (refreshParent != null)
                refreshParent = refreshParent.getParent();

            if (refreshParent instanceof DataListView) {
                DataListView list = ((DataListView) refreshParent);
                deferLoad = list.isScrolling();
            }
        }

        if (deferLoad && !inMemory) {
            // The delayed redraw comes back through onDraw, which calls loadBitmap again once
            // scrolling has stopped.
            postInvalidateDelayed(250);
            return;
        }

        Bitmap result = element.getPage().loadBitmap(source, element.isCacheEnabled(), element);
        if (result != null) {
            cancelImageLoad();
            stopSpinner();

            if (renderState != null) {
                // When the bitmap cannot be fitted to the frame, it is null. The extra redraw
                // retries the load on the next pass.
                bitmap = ParseUtils.fitBitmap(renderState.frame, result, this);
                if (bitmap == null)
                    postInvalidate();
            } else {
                bitmap = null;
            }

            return;
        }

        failed = true;
        scheduleImageLoad();

        if (!inMemory) {
            Element current = component;
            if (!spinning && (current != null) && ((ImageElement) current).isShowDownloadIndicator()) {
                spinning = true;

                if (spinner == null) {
                    // The spinner is created once and reused. Its callback is this view, which
                    // verifyDrawable accepts, so each animation frame redraws the view.
                    spinner = new SpinnerDrawable(getResources(), UiResources.spinnerDrawable, 2000);
                    spinner.setCallback(this);
                    Rect bounds = renderState.frame;

                    int sw = spinner.getIntrinsicWidth();
                    int sh = spinner.getIntrinsicHeight();
                    // The spinner is centred in the frame. For example, a 200x100 frame with a
                    // 48x48 spinner gives sx 76 and sy 26.
                    int sx = (bounds.width() - sw) / 2;
                    int sy = (bounds.height() - sh) / 2;

                    spinner.setBounds(sx, sy, sx + sw, sy + sh);
                    spinner.setVisible(true, false);
                }

                // A detached view keeps spinning set without animating. onAttachedToWindow starts
                // it later.
                if (attached)
                    spinner.start();
            }
        }
    }

    private void stopSpinner() {
        if (spinning) {
            spinning = false;
            spinner.stop();
        }
    }

    @Override protected final boolean verifyDrawable(Drawable who) {
        // The spinner must be recognised here for its own invalidations to redraw this view.
        return (who == spinner) || super.verifyDrawable(who);
    }

    @Override protected final void onDraw(Canvas canvas) {
        Element current = component;
        if (current == null)
            return;

        GuiEngine engine = current.getPage();
        if (engine == null)
            return;

        // A recycled bitmap can no longer be drawn.
        if ((bitmap != null) && bitmap.isRecycled())
            bitmap = null;

        // With no bitmap and no pending load, drawing is what triggers the load; a bitmap that the
        // load returns at once is drawn in this same pass.
        if (bitmap == null) {
            if (spinning) {
                if (spinner != null)
                    spinner.draw(canvas);
            } else if (!failed) {
                loadBitmap();
            }
        }
        if (bitmap != null) {
            stopSpinner();

            // During an animated resize, the whole bitmap is stretched over the view's current
            // size.
            if (scaled) {
                Rect source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dest = new Rect(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(bitmap, source, dest, engine.getBitmapPaint());
            } else {
                canvas.drawBitmap(bitmap, 0, 0, engine.getBitmapPaint());
            }
        }

        Paint debug = engine.getDebugPaint();
        if (debug != null) {
            Rect bounds = getBounds();
            // The right and bottom edges are pulled in by one pixel so that the debug outline
            // stays inside the view.
            bounds.right--;
            bounds.bottom--;

            canvas.drawRect(bounds, debug);
        }
    }

    @Override protected final void onAttachedToWindow() {
        super.onAttachedToWindow();

        ImageElement el = (ImageElement) component;
        if (attached && (el != null)) {
            // A refresh interval of zero means no periodic reload. Any ReloadTask that is already
            // posted is removed first, so repeated attaches leave a single pending run.
            long reload = el.getRefreshInterval();
            if (reload != 0L) {
                if (reloadTask == null) {
                    reloadTask = new ReloadTask();
                } else {
                    removeCallbacks(reloadTask);
                }

                postDelayed(reloadTask, reload);
            }
        }

        scheduleImageLoad();

        // This resumes an animation that onDetachedFromWindow stopped while spinning stayed true.
        if (spinning)
            spinner.start();
    }

    @Override protected final void onDetachedFromWindow() {
        cancelReload();

        // Only the animation stops here. spinning is left set so that the spinner resumes on
        // reattach.
        if (spinning)
            spinner.stop();

        super.onDetachedFromWindow();
    }

    @Override protected final boolean hasImage() {
        // Reports the failed flag, which is set while the view waits for an image-load event.
        return failed;
    }

    @Override protected final void onImageLoaded(Event event) {
        ImageElement element = ((ImageElement) component);
        if (element == null)
            return;

        String source = element.getLocalPath();
        // Load events for other sources are ignored. Only the entry whose source equals the
        // current local path ends the wait.
        if ((source == null) || !((AssetCache.CacheEntry) event.getPayload()).source.equals(source))
            return;

        failed = false;

        stopSpinner();
        cancelImageLoad();

        GuiEngine engine = element.getPage();
        ElementState state = renderState;
        if ((engine == null) || (state == null))
            return;

        // With caching on, the engine loads the bitmap by path. With caching off, the file behind
        // the cache entry is decoded directly with the engine's decode options.
        if (element.isCacheEnabled()) {
            Bitmap result = engine.loadBitmap(element.getLocalPath(), true, element);
            bitmap = ParseUtils.fitBitmap(state.frame, result, this);
        } else {
            try {
                InputStream in = new FileInputStream(engine.getResourceLoader().getEntryPath((AssetCache.CacheEntry) event.getPayload()));
                Bitmap result = BitmapFactory.decodeStream(in, null, engine.getDecodeOptions());
                bitmap = ParseUtils.fitBitmap(state.frame, result, this);
                in.close();
            } catch (Exception e) {
            } finally {
                // Clear the value when the file could not be decoded.
                if (bitmap == null) {
                    component.setValue("");
                }
            }
        }

        if (bitmap != null)
            postInvalidate();
    }

    /**
     * Pending loads and reloads are stopped before the element changes. Failure and spinner state
     * are reset, so the next draw loads the new element's image from scratch.
     */
    @Override public final void setElement(Element element) {
        cancelImageLoad();
        cancelReload();

        stopSpinner();
        failed = false;

        super.setElement(element);

        // The bitmap is dropped after the super call, so nothing from the previous element is
        // drawn.
        bitmap = null;

        postInvalidate();
    }

    private void cancelReload() {
        // Only remove the reload task when attached or on the main thread.
        if ((attached || isMainThread()) && (reloadTask != null))
            removeCallbacks(reloadTask);
    }

    @Override protected final boolean acceptsValue(Object source, String value) {
        ImageElement imageElement = (ImageElement) component;
        if (imageElement == null)
            return false;

        // Unless the element asks to clear the bitmap on a URL change, the old bitmap stays
        // visible until a new one replaces it.
        if (imageElement.isClearOnUrlChange())
            bitmap = null;

        cancelImageLoad();
        // Clearing failed forces loadBitmap to try the new value at once instead of waiting for an
        // event.
        failed = false;
        loadBitmap();

        return true;
    }

    @Override protected final boolean setBoundsInternal(Rect newBounds, boolean animating) {
        if ((getWidth() != newBounds.width()) || (getHeight() != newBounds.height())) {
            if (animating) {
                // While animating, the current bitmap is stretched to the new size. Otherwise it
                // is dropped and reloaded for the new frame on the next draw.
                scaled = (bitmap != null);
            } else {
                bitmap = null;
            }

            super.setBoundsInternal(newBounds, animating);
            // A size change always reports true, whatever the base class returns.
            return true;
        } else {
            return super.setBoundsInternal(newBounds, animating);
        }
    }

    /**
     * Periodic refresh for http and https sources. It runs only while the view and its parent are
     * visible. When any check fails, it returns without re-posting itself, so the reload stops
     * until the next attach schedules it again.
     */
    final class ReloadTask implements Runnable {
        private BitmapView owner = BitmapView.this;
        @Override public final void run() {
            ImageElement currentElement = (ImageElement) owner.component;
            if (currentElement == null)
                return;

            if (owner.getVisibility() != View.VISIBLE)
                return;

            ViewParent firstParent = owner.getParent();
            if (firstParent == null)
                return;

            View parent = (View) firstParent;
            if (parent.getVisibility() != View.VISIBLE)
                return;

            String currentSource = currentElement.getLocalPath();
            if ((currentSource != null) &&
                    (TextUtils.startsWithIgnoreCase(currentSource, "http://") ||
                     TextUtils.startsWithIgnoreCase(currentSource, "https://"))) {

                GuiEngine engine = currentElement.getPage();
                if (engine != null) {
                    // With caching on, both the stored resource and the engine's in-memory bitmap
                    // are dropped, so the reload cannot be served from stale copies.
                    if (currentElement.isCacheEnabled()) {
                        engine.getResourceLoader().remove(currentSource);
                        engine.evictBitmap(currentSource);
                    }

                    engine.getResourceLoader().preload(currentSource, engine.resolveUrl(currentSource), true, !currentElement.isCacheEnabled(), TextUtils.fileExtension(currentSource), null, 1, 0, 0, currentElement.getProps(), currentElement.getHttpHeaders());

                    // Marking a failure blocks loads from onDraw until onImageLoaded receives the
                    // fresh entry.
                    owner.failed = true;
                    owner.scheduleImageLoad();

                    // The task re-posts itself with the element's current interval, so a changed
                    // interval takes effect on the next cycle.
                    owner.postDelayed(this, currentElement.getRefreshInterval());
                }
            }
        }
    }
}
