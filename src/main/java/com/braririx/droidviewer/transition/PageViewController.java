/*
 * Puts the pages of a GuiEngine project into an activity through one TransitionContainer, choosing
 * each page's orientation, scale and transition. setActivity() attaches or detaches the activity.
 * It also installs a global-layout listener that follows scale changes and the soft keyboard, and
 * shows the container on the UI thread through ShowViewRunnable. loadInitialPage() settles the
 * first orientation; navigateTo() and the flipToPage bus event lead to showPage(), which swaps in
 * a new PageView and reports the page or orientation change to control channels and the script
 * dispatcher. currentPage, returnPage, currentOrientation and lastOrientation are shared by these
 * paths and decide whether a call counts as a page flip, an orientation change or nothing.
 */
package com.braririx.droidviewer.transition;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.braririx.droidviewer.core.ControlMessage;
import com.braririx.droidviewer.core.ControlRequest;
import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.Events;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.InputField;
import com.braririx.droidviewer.element.PageElement;
import com.braririx.droidviewer.element.ScriptBridge;
import com.braririx.droidviewer.command.GestureTrigger;
import com.braririx.droidviewer.event.Event;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.event.EventTask;
import com.braririx.droidviewer.gesture.Gesture;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.Size;
import com.braririx.droidviewer.util.TextUtils;
import com.braririx.droidviewer.util.UiResources;
import com.braririx.droidviewer.view.PageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the pages of the project in the activity and follows page flips, orientation changes and the soft keyboard.
 */
public final class PageViewController
{
    /**
     * One task serves every controller: the casts require the event source to be a
     * PageViewController and the payload a page name String, which is handed to navigateTo().
     */
    private static final EventTask flipToPageCallback =
            new EventTask()
            {
                @Override
                public void run()
                {
                    Event event = this.event;
                    PageViewController vc = (PageViewController)event.getSource();
                    vc.navigateTo((String)event.getPayload());
                }
            };

    /**
     * While null, showPage() builds no PageView, and navigateTo() calls showPage() directly
     * instead of on a UI thread.
     */
    Activity activity;

    /**
     * The single container set as content in each attached activity; PageTransitionManager reaches
     * its handler through getContentView().
     */
    final TransitionContainer contentView;

    /**
     * Created on the first attach and reused afterwards; removed from contentView's tree observer
     * on detach.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Page shown before the last page change; navigateTo("return") goes back to it.
     */
    private PageElement returnPage;

    /**
     * Set on the UI thread by ShowViewRunnable and cleared at once by hideContent(), before its
     * content swap runs.
     */
    boolean contentShown;

    /**
     * Orientation the page view was last built for, and the fallback of loadInitialPage() without
     * an activity; it stays -1 until the first showPage().
     */
    private int lastOrientation = -1;

    /**
     * ActivityInfo orientation constant in effect; -1 until loadInitialPage() or showPage() sets
     * it, and -1 falls into the default case of isPortraitOrientation().
     */
    private int currentOrientation = -1;

    final GuiEngine host;
    private PageElement currentPage;
    /**
     * View of currentPage; null when the last showPage() had no activity with resources.
     */
    private PageView pageOverlay;
    /**
     * Last keyboard state found by the layout listener; an event is posted only when it changes.
     */
    private boolean keyboardVisible;

    /**
     * True while the display is wider than tall, as of the last layout pass.
     */
    private boolean wideDisplay;

    static public enum PageScaleMode
    {
        SCALE,
        TOP_LEFT,
        TOP_CENTER,
        TOP_RIGHT,
        CENTER,
        BOTTOM_LEFT,
        BOTTOM_CENTER,
        BOTTOM_RIGHT;
    }

    /**
     * Registers as the engine's page view controller first, so PageTransitionManager can reach
     * contentView through it.
     */
    public PageViewController(Activity activity, GuiEngine host)
    {
        this.host = host;
        contentView = new TransitionContainer(activity, host.getScaleMode());
        host.setPageViewController(this);
        setActivity(activity);
        // Registered with this controller as bus target, which is what detach() unregisters.
        EventBus.register("flipToPage", null, this, flipToPageCallback);
    }

    /**
     * Hides the content, removes the layout listener and drops the activity, then removes the bus
     * registrations made with this controller as target.
     */
    public void detach()
    {
        setActivity(null);
        EventBus.unregisterTarget(this);
    }

    public Activity getActivity()
    {
        return activity;
    }

    /**
     * Passing the current activity again does nothing; passing null while attached detaches. On
     * attach, the old content is hidden, the scale is set from the display, and the container is
     * shown unless it already is.
     */
    public void setActivity(final Activity activity)
    {
        if (activity != null)
        {
            if (this.activity != activity)
            {
                // Detach from the old Activity first
                hideContent();
                this.activity = activity;
                // Width and height of 0 make applyScale() use the display metrics instead of
                // contentView's size.
                applyScale(activity, 0, 0);
                if (layoutListener == null)
                {
                    layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            final Activity fActivity = PageViewController.this.getActivity();
                            if (fActivity != null)
                            {
                                Rect visibleArea = new Rect();
                                contentView.getWindowVisibleDisplayFrame(visibleArea);

                                boolean keyboardShown;
                                DisplayMetrics metrics = fActivity.getResources().getDisplayMetrics();
                                // A display that turned between wider and taller than tall shows the
                                // page again with the layout for the new orientation, before the
                                // keyboard check below reads isPortrait().
                                boolean wide = metrics.widthPixels > metrics.heightPixels;
                                if (wide != wideDisplay && pageOverlay != null)
                                {
                                    applyScale(fActivity, contentView.getWidth(), contentView.getHeight());
                                    showPage(currentPage, true);
                                }
                                wideDisplay = wide;
                                int screenWidth = isPortrait() ? Math.max(metrics.widthPixels, metrics.heightPixels)
                                        : Math.min(metrics.widthPixels, metrics.heightPixels);
                                // Compares the screen's vertical extent with the visible frame's
                                // height: the larger dimension in portrait, the smaller in
                                // landscape. A gap over 128 pixels counts as a keyboard. E.g.
                                // portrait 1080×1920 with a visible height of 1200 gives a gap of
                                // 720, so the keyboard is shown.
                                keyboardShown = (screenWidth - visibleArea.height() > 128);
                                if (keyboardShown != keyboardVisible)
                                {
                                    keyboardVisible = keyboardShown;
                                    EventBus.post("keyboardVisibilityChanged", this,
                                            PropertyMap.of(Boolean.valueOf(keyboardShown), "visible"));
                                }
                                // Scale is re-applied only while no keyboard is shown, so the
                                // reduced visible area never rescales the page.
                                if (keyboardVisible == false)
                                {
                                    // The page gets contentView's area, below the action bar.
                                    if (applyScale(fActivity, contentView.getWidth(), contentView.getHeight())
                                            && pageOverlay != null && fActivity.getResources() != null)
                                    {
                                        // Re-show the current page with the new scale.
                                        showPage(currentPage, true);
                                    }
                                }
                            }
                        }
                    };
                }
                contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                if (!contentShown)
                {
                    final Activity finalActivity = this.activity;
                    if (finalActivity != null)
                        finalActivity.runOnUiThread(new ShowViewRunnable(this, finalActivity));
                }
            }
        }
        else if (this.activity != null)
        {
            hideContent();
            if (layoutListener != null)
            {
                // removeOnGlobalLayoutListener exists from API 16; earlier releases only have the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                }
                else
                {
                    @SuppressWarnings("deprecation")
                    ViewTreeObserver.OnGlobalLayoutListener listener = layoutListener;
                    contentView.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
                }
            }
            this.activity = null;
        }
    }

    /**
     * Fits the design layout into width×height, using the secondary layout when wider than tall
     * and the primary one otherwise, and returns what host.setScale() returns. It returns false
     * when the scale is not positive or when anything throws. E.g. 1920×1080 against a 1024×768
     * design gives min(1.875, 1.40625) = 1.40625.
     */
    private boolean applyScale(Activity activity, int width, int height)
    {
        boolean result = false;
        try
        {
            if (width == 0 || height == 0)
            {
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            }
            Size designSize;
            if (width > height)
                designSize = host.getSecondaryLayout();
            else
                designSize = host.getPrimaryLayout();

            float scale = (float)Math.min(width / (double)designSize.width, height / (double)designSize.height);
            if (scale > 0)
                result = host.setScale(scale);
        }
        catch (Exception e)
        {
        }
        return result;
    }

    public View getContentView()
    {
        return contentView;
    }

    /**
     * contentShown is cleared at once, while the activity's content is replaced by an empty View
     * later on its UI thread; the cleared flag lets a following ShowViewRunnable set contentView
     * again.
     */
    private void hideContent()
    {
        if (contentShown)
        {
            final Activity activity = this.activity;
            contentShown = false;
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Replace the content with an empty view.
                        activity.setContentView(new View(activity));
                    }
                });
            }
        }
    }

    /**
     * Re-applies FLAG_FULLSCREEN from host.isScreenOn() on the UI thread: true clears the flag and
     * false sets it. Nothing changes if the content is not shown, or if the activity is gone by
     * the time the runnable runs.
     */
    public void updateFullscreen()
    {
        if (this.activity != null)
        {
            final Activity fActivity = this.activity;
            final PageViewController fThis = this;
            fActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (contentShown)
                    {
                        boolean screenOn = fThis.host.isScreenOn();
                        if (fThis.activity != null)
                        {
                            if (screenOn)
                                fThis.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            else
                                fThis.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches the objects of the current page for the current orientation. The returned collection could be empty or
     * null.
     */
    public List<Element> getCurrentObjects()
    {
        if (currentPage == null)
            return null;
        if (isPortraitOrientation(currentOrientation))
            return currentPage.getPortraitObjects();
        return currentPage.getLandscapeObjects();
    }

    public boolean isKeyboardVisible()
    {
        return keyboardVisible;
    }

    /**
     * Returns false when neither the engine's current page nor any other page exists. Without an
     * activity, the orientation is the last used one or the display's natural one; with an
     * activity, it is the requested orientation, or the configuration's when unspecified. An
     * existing currentPage is shown in preference to the initial page.
     */
    public boolean loadInitialPage()
    {
        PageElement initialPage = host.getPage(host.getCurrentPage());
        if (initialPage == null)
        {
            try
            {
                Map<String, PageElement> pages = host.getPages();
                if (pages.isEmpty())
                    return false;
                // Takes the first entry in the map's iteration order; an exception here leaves
                // initialPage null, so the method returns false.
                initialPage = pages.entrySet().iterator().next().getValue();
            }
            catch (Exception e)
            {

            }
        }

        if (initialPage != null)
        {
            int orientation;
            if (this.activity == null)
            {
                if (lastOrientation != -1)
                    orientation = lastOrientation;
                else
                    orientation = computeNaturalOrientation();
            }
            else
            {
                // The requested orientation wins; without one the current configuration is used.
                orientation = this.activity.getRequestedOrientation();
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                {
                    Configuration config = this.activity.getResources().getConfiguration();
                    if (config != null)
                    {
                        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        else
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                    else
                        orientation = computeNaturalOrientation();
                }
            }
            currentOrientation = orientation;
            if (currentPage == null)
                showPage(initialPage, false);
            else
                showPage(currentPage, false);
            return true;
        }
        return false;
    }

    /**
     * Ignores null names and a null host. Once a page is showing, a first-run engine posts a
     * PUSH_ALERT instead of flipping, but the first page itself is not blocked. "return" in any
     * letter case goes back to returnPage, and unknown names are ignored after the keyboard fields
     * are cleared.
     */
    public void navigateTo(String pageName)
    {
        if (host == null || pageName == null)
            return;
        if (host.isFirstRun() && currentPage != null)
        {
            EventBus.post("PUSH_ALERT", host, PropertyMap.of(Integer.valueOf(1), "type",
                    Integer.valueOf(UiResources.unregisteredDeviceTitle), "title",
                    Integer.valueOf(UiResources.unregisteredDevice), "msg"));
            return;
        }
        // Both orientations' input fields lose the keyboard even if the page then turns out unknown.
        host.setKeyboardField(null, true);
        host.setKeyboardField(null, false);
        final PageElement page;
        if (pageName.equalsIgnoreCase("return"))
        {
            page = returnPage;
        }
        else
        {
            page = host.getPage(pageName);
        }
        if (page == null)
            return;
        if (activity == null)
            showPage(page, false);
        else
        {
            final PageViewController fThis = this;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    fThis.showPage(page, false);
                    EventBus.purgeCancelled();
                }
            });
        }
    }

    public String getCurrentPageName()
    {
        return currentPage == null ? null : currentPage.getName();
    }

    /**
     * Shows the page in an orientation it has content for, builds its view and reports the change.
     * It returns early when the same page would be shown again with the same orientation and an
     * existing view, unless forceRefresh is set.
     */
    private void showPage(final PageElement page, final boolean forceRefresh)
    {
        if (page != null)
        {
            int orientation = currentOrientation;
            final boolean portraitOrientation = isPortraitOrientation(currentOrientation);
            boolean portraitContent = hasOrientationContent(page, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            boolean landscapeContent = hasOrientationContent(page, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            final boolean orientationAvailable = portraitOrientation ? portraitContent : landscapeContent;
            // The current orientation has no content here, so the sensor variant of a side with
            // content is forced: portrait if the page has portrait content, otherwise landscape,
            // even when neither side has content. E.g. a portrait device and a landscape-only page
            // give SENSOR_LANDSCAPE, which is requested from the activity once it counts as a
            // change.
            if (orientationAvailable == false)
            {
                if (portraitContent)
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                else
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            }
            else
            {
                // A page with both layouts lets the sensor rotate freely and takes the orientation
                // the display reports; a single-layout page locks the activity to the sensor
                // variant of the current side.
                if (portraitContent && landscapeContent)
                {
                    if (activity != null)
                    {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                        orientation = computeNaturalOrientation();
                    }
                }
                else
                {
                    if (activity != null)
                        activity.setRequestedOrientation(portraitOrientation ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
            // Also true when lastOrientation lags currentOrientation, as on the first call after
            // loadInitialPage(), where lastOrientation is still -1. Such a call takes the
            // orientation branch below, so it fires no PageFlip event.
            final boolean orientationChanged = orientation != currentOrientation || lastOrientation != currentOrientation;
            boolean pageChanged = page != currentPage;
            if (page == currentPage && pageChanged == false && orientationChanged == false && forceRefresh == false
                    && pageOverlay != null)
                return;

            if (orientationChanged)
            {
                if (orientationAvailable == false && activity != null)
                    activity.setRequestedOrientation(orientation);
                currentOrientation = orientation;
                contentView.requestLayout();
            }

            // Posted before every switch, forced refreshes included.
            EventBus.post("lowerDigitalJoins", this, null);
            int oldJoin = 0;
            if (currentPage != null)
            {
                if (pageChanged)
                {
                    host.clearBitmapCache();
                    returnPage = currentPage;
                }
                // The old page's join number is used only when that page's getPage() is this
                // engine.
                if (currentPage.getPage() == host)
                {
                    oldJoin = currentPage.getJoinNumber();
                }
            }
            // The old page hears that its view is hidden before pageOverlay is replaced;
            // pageOverlay is set only after currentPage, so currentPage is non-null here.
            if (pageOverlay != null)
                currentPage.notifyHidden(pageOverlay);

            final boolean portraitLayout = isPortraitOrientation(orientation);
            // Page size in pixels is the design size of the chosen orientation's layout, passed
            // through host.scalePixels(), and handed to the container together with the current
            // scale.
            Size dimensions = new Size(portraitLayout ? host.getPrimaryLayout() : host.getSecondaryLayout());
            dimensions.width = host.scalePixels(dimensions.width);
            dimensions.height = host.scalePixels(dimensions.height);
            contentView.setPageSize(dimensions, host.getScale());

            currentPage = page;
            // Without an activity or its resources, no view is built and pageChanged is cleared,
            // so no transition is looked up and no PageFlip event fires.
            if (activity != null && activity.getResources() != null)
                pageOverlay = new PageView(activity, page, page.getTheme(), portraitLayout);
            else
            {
                pageOverlay = null;
                pageChanged = false;
            }

            lastOrientation = orientation;

            Transition trans = null;
            if (pageChanged)
            {
                // A one-off flip transition wins over the default and is cleared so it is used
                // once; an invalid one is dropped.
                trans = page.getNextTransition();
                if (trans == null)
                    trans = page.getDefaultTransition();
                page.setNextTransition(null);
                if (trans != null && trans.isValid() == false)
                    trans = null;
            }

            if (pageOverlay != null)
            {
                page.notifyShown(pageOverlay, portraitLayout);
                contentView.showPage(pageOverlay, trans);
            }

            List<ControlMessage> bindings = host.getDataChannels(ControlRequest.TYPE_NAME);
            ScriptBridge scriptInterface = host.getEventDispatcher();
            if (orientationChanged == false)
            {
                if (bindings.isEmpty() == false)
                {
                    // Join 5 gives the name d5, and a join of 0 gives no name, so nothing is sent
                    // for it. Each channel gets the old join set to 0, the new join set to 1, and
                    // the page name under n.
                    String oldDigitalName = oldJoin == 0 ? null : String.format((java.util.Locale) null, "d%d", oldJoin);
                    String newDigitalName = page.getJoinNumber() == 0 ? null : String.format((java.util.Locale) null, "d%d",
                            page.getJoinNumber());
                    String analogName = page.getName();
                    for (ControlMessage message : bindings)
                    {
                        if (oldDigitalName != null)
                            message.sendKeyValue(oldDigitalName, "0");
                        if (newDigitalName != null)
                            message.sendKeyValue(newDigitalName, "1");
                        message.sendKeyValue("n", analogName);
                    }
                }

                if (scriptInterface != null)
                {
                    String orientationName = portraitLayout ? "Portrait" : "Landscape";
                    // CF.currentPage (the JSON-quoted name) and CF.currentOrientation are queued
                    // before any PageFlip event, which carries the previous page name, the new one
                    // and the orientation name.
                    scriptInterface.enqueueScript(String.format((java.util.Locale) null, "CF.currentPage=%s;CF.currentOrientation=\"%s\";",
                            TextUtils.toJsonString(page.getName(), host.getJsonMapper()), orientationName));

                    if (pageChanged)
                    {
                        scriptInterface.fireEvent(Events.EventType.PageFlip, null,
                                returnPage == null ? null : returnPage.getName(), page.getName(), orientationName);
                    }
                }
                // rebuild() is called here only when no transition was passed to
                // contentView.showPage().
                if (trans == null && pageOverlay != null)
                {
                    pageOverlay.rebuild();
                }
            }
            else
            {
                // Send updated orientation-change message(s)
                for (ControlMessage message : bindings)
                {
                    // In this branch n carries 1 for the reverse orientations and 0 otherwise,
                    // while m carries the layout side; currentOrientation already holds the new
                    // value.
                    message.sendKeyValue("m", portraitLayout ? "portrait" : "landscape");
                    message.sendKeyValue("n", currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                            || currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ? "1" : "0");
                }

                if (scriptInterface != null)
                {
                    String orientationName = portraitLayout ? "Portrait" : "Landscape";
                    scriptInterface.fireEvent(Events.EventType.OrientationChanged, null, new Object[]
                    { page.getName(), orientationName });
                }
                if (pageOverlay != null)
                {
                    pageOverlay.rebuild();
                }
            }
            System.gc();
        }
    }

    /**
     * Fixed portrait and landscape constants decide directly. Any other value (-1, unspecified,
     * full sensor and so on) counts as portrait without an activity; with one, it is portrait
     * unless the default display is currently wider than tall.
     */
    private boolean isPortraitOrientation(int orientation)
    {
        switch (orientation)
        {
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            return false;
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            return true;
        default:
            if (activity == null)
            {
                // default to portrait
                return true;
            }
            Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            boolean naturalLandscape = dm.widthPixels > dm.heightPixels;
            return !naturalLandscape;
        }
    }

    /**
     * Detects the page's content for the given orientation. A null page has no content.
     */
    private boolean hasOrientationContent(PageElement page, int orientation)
    {
        if (page != null)
        {
            if (isPortraitOrientation(orientation) == false)
            {
                // Content means a theme or a non-empty object list for that side; the object list
                // itself must not be null.
                if (page.getLandscapeTheme() != null || page.getLandscapeObjects().isEmpty() == false)
                    return true;
            }
            else
            {
                if (page.getPortraitTheme() != null || page.getPortraitObjects().isEmpty() == false)
                    return true;
            }
            return false;
        }
        return false;
    }

    public boolean isPortrait()
    {
        return isPortraitOrientation(currentOrientation);
    }

    /**
     * Works out whether the device's unrotated shape is portrait: taller than wide at 0° or 180°,
     * or wider than tall at 90° or 270°. It then maps the rotation to an ActivityInfo constant.
     * E.g. a landscape-natural tablet at ROTATION_90 measuring 800×1280 is not portrait-natural,
     * so it gets PORTRAIT. Any exception gives PORTRAIT.
     */
    private int computeNaturalOrientation()
    {
        try
        {
            WindowManager windowManager = (WindowManager)host.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int rotation = display.getRotation();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int w = metrics.widthPixels;
            int h = metrics.heightPixels;
            boolean naturePortrait = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && h > w || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && w > h;
            if (naturePortrait)
            {
                switch (rotation)
                {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            }
            else
            {
                switch (rotation)
                {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
            }
        }
        catch (Exception e)
        {
        }
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public void setTouchEnabled(boolean touchEnabled)
    {
        host.getGestureDispatcher().setEnabled(touchEnabled);
    }

    /**
     * Each trigger builds a recognizer for the view, and triggers that return null are skipped; a
     * null or empty list makes no dispatcher call.
     */
    public void addGestures(View view, List<GestureTrigger> triggers)
    {
        if (triggers == null || triggers.isEmpty())
            return;
        List<Gesture> recognizers = new ArrayList<Gesture>(triggers.size());
        for (GestureTrigger k : triggers)
        {
            Gesture recognizer = k.createRecognizer(view);
            if (recognizer != null)
                recognizers.add(recognizer);
        }
        host.getGestureDispatcher().addGestures(recognizers);
    }

    public void removeGestures(View view)
    {
        host.getGestureDispatcher().removeGestures(view);
    }

    /**
     * Hides the soft keyboard for contentView's window, then posts a deferred resignInputField
     * event. Nothing happens without a host, an activity or an input method manager.
     */
    public void hideKeyboard(InputField inputField)
    {
        if (host == null || activity == null)
            return;
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
            EventBus.postDeferred("resignInputField", this, null);
        }
    }
}
