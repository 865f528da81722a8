/*
 * Shows a page element's web address inside a WebView and keeps the two in step. BrowserView works
 * out which address still needs loading by comparing the element's url with the last one it
 * loaded, then posts that load when the view is attached or its element changes. Outside batch
 * mode the load is put off by registering a shared task on the "reanimateGUI" event. Property
 * changes from the element and its back, forward, refresh and stop triggers are turned into
 * WebView navigation calls. PageClient reports the loaded page's title back to the page and
 * replaces a failed page load with a short error page.
 */
package com.braririx.droidviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.http.SslError;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.TextStyle;
import com.braririx.droidviewer.element.WebviewElement;
import com.braririx.droidviewer.element.WebviewTriggerElement;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.event.EventTask;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.WeakPropertyChangeSupport;

import java.beans.PropertyChangeEvent;

public final class BrowserView extends ElementView
{
    /**
     * Forwards WebView callbacks to the enclosing view and does nothing while that view has no
     * element.
     */
    final class PageClient extends WebViewClient
    {
        private BrowserView owner;
        /**
         * The last url whose load started, used to tell a failure of that page from failures of
         * other urls.
         */
        private String startedUrl;
        
        private PageClient()
        {
            owner = BrowserView.this;
        }
        
        public final void onPageFinished(WebView webview, String url)
        {
            WebviewElement element = (WebviewElement)owner.element;
            if(element != null)
            {
                super.onPageFinished(webview, url);
                // A title resource of 0 means the title is not reported; for resource 12 the page
                // title is passed to applyJoinChange with the key "s12".
                int titleResource = element.getTitleResource();
                if(titleResource != 0)
                {
                    String locTitle = owner.webView.getTitle();
                    element.getPage().applyJoinChange(PropertyMap.of(locTitle, "value", String.format(null, "s%d", new Object[] {
                        Integer.valueOf(titleResource)
                    }), "key"));
                }
                // nudge the scroll position to force a redraw of the loaded page
                owner.webView.scrollTo(1, 1);
                owner.webView.scrollTo(0, 0);
                owner.webView.invalidate();
            }
        }
        
        public final void onPageStarted(WebView webview, String urlToLoad, Bitmap favicon)
        {
            if(owner.element != null)
            {
                startedUrl = urlToLoad;
                super.onPageStarted(webview, urlToLoad, favicon);
            }
        }
        
        public final void onReceivedError(WebView webview, int errorCode, String s, String failedUrl)
        {
            // The error page is shown only when the failing url equals the one recorded in
            // onPageStarted, so failures reported for any other url leave the current page as it
            // is.
            if(owner.element != null && startedUrl != null && failedUrl != null && failedUrl.equals(startedUrl))
                webview.loadData(String.format("<html><body><h1>Loading %s failed</h1></body></html>", new Object[] {
                    failedUrl
                }), "text/html", "utf-8");
        }
        
        public final void onReceivedSslError(WebView webview, SslErrorHandler handler, SslError error)
        {
            super.onReceivedSslError(webview, handler, error);
        }


    }


    /**
     * One task instance serves every BrowserView, so the view is read from the event source each
     * time it runs.
     */
    private static final EventTask reanimateTask = new EventTask()
    {

    	@Override
        public final void run()
        {
    		
            BrowserView locView = (BrowserView)getEvent().getSource();
            if(locView.element != null)
                locView.loadUrl(((WebviewElement) locView.element).getUrl());
            // This runs after loadUrl, so the view's "reanimateGUI" registration is dropped once
            // the pending load has been attempted.
            EventBus.unregister("reanimateGUI", locView);
        }
    };
    /**
     * The url most recently handed to the WebView; getUrlToLoad compares against it so an
     * unchanged url is not reloaded.
     */
    private String currentUrl;
    private final WebView webView;

    public BrowserView(Context context, Element element)
    {
        super(context, null);
        webView = new BrowserWebView(context);
        webView.setWebViewClient(new PageClient());
        webView.setBackgroundColor(Color.WHITE);
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportMultipleWindows(false);
        settings.setUseWideViewPort(false);
        webView.setHorizontalScrollbarOverlay(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if(element != null)
        {
            GuiEngine guiengine = element.getPage();
            if(guiengine != null)
            {
                // Sizes the WebView from the element's scaled frame straight away, so it has a
                // size before the first layout pass.
                Rect locRect = guiengine.scaledRectCopy(element.getFrame());
                webView.layout(0, 0, locRect.width(), locRect.height());
            }
        }
        addView(this.webView);
        // Runs after the WebView exists, so setElement can attach the trigger listeners and
        // compare urls.
        setElement(element);
    }

    public final void release()
    {
        // Removing the client stops PageClient callbacks from reaching this view after release.
        if(webView != null)
            webView.setWebViewClient(null);
        super.release();
    }

    // returns the url that still has to be loaded, or null if nothing changed
    private String getUrlToLoad()
    {
        // An empty string means the page must be cleared. With no element, "" is returned only if
        // something was loaded before. With an element: current null and new "x" gives "x";
        // current "a" and new null gives ""; current "a" and new "b" gives "b"; "a" and "a" gives
        // null.
        WebviewElement element = (WebviewElement)this.element;
        String url;
        if(element == null)
        {
            if(currentUrl != null && !currentUrl.isEmpty())
                url = "";
            else
                url = null;
        } else
        {
            String newUrl = element.getUrl();
            if((currentUrl != null) != (newUrl != null))
                url = newUrl == null ? "" : newUrl;
            else
            if(newUrl == null || currentUrl.equals(newUrl))
                url = null;
            else
                url = newUrl;
        }
        return url;
    }

    private void clearPage()
    {
    	webView.loadData("", "text/html", "utf-8");
    }

    private void loadUrl(String url)
    {
        if(element == null)
            clearPage();
        else
        {
            WebviewElement element = (WebviewElement)this.element;
            // In debug-log mode nothing is loaded at all. Outside batch mode the load waits for
            // the "reanimateGUI" event, and reanimateTask then calls this method again with the
            // element's url.
            if(!element.isDebugLog())
                if(!element.getPage().isBatchMode())
                {
                    EventBus.register("reanimateGUI", null, this, reanimateTask);
                } else
                {
                    if(url == null)
                    {
                        clearPage();
                        return;
                    }
                    String scheme = "";
                    int j = url.indexOf(':');
                    if(j > 0)
                        scheme = url.substring(0, j);
                    // urls without a scheme are treated as local files
                    if(scheme.isEmpty())
                    {
                        url = j == 0 ? "file" + url : "file://" + url;
                        scheme = "file";
                    }
                    if(scheme.equals("file"))
                    {
                        // skip the slashes following the scheme separator
                        int i = j + 1;
                        int l = url.length();
                        do
                        {
                            j = i;
                            if(i >= l)
                               break;
                            j = i;
                            if(url.charAt(i) != '/')
                                break;
                            i++;
                        } while(true);
                        url = element.getPage().resolveUrl(url.substring(j));
                    }
                    // Recorded before loading so later getUrlToLoad calls treat this url as
                    // already shown.
                    currentUrl = url;
                    webView.loadUrl(url);
                }
        }
    }

    protected final void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // The WebView is placed at the origin with the size of the element's frame; the bounds
        // passed in are ignored.
        if(webView != null && element != null && state != null)
        {
            Rect rect = state.frame;
            webView.layout(0, 0, rect.width(), rect.height());
        }
    }

    protected final void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        webView.onResume();
        WebviewElement element = (WebviewElement)this.element;
        Object obj;
        if(element == null)
        {
            obj = null;
            clearPage();
        } else
        {
            obj = element.getUrl();
            // With background updates the element's url is always reloaded, or the page is cleared
            // if the url is null. Otherwise only a changed url is loaded, and in debug-log mode
            // nothing is.
            if(element.isBgUpdates())
            {
                if(obj == null)
                    obj = "";
            } else
            if(!element.isDebugLog())
                obj = getUrlToLoad();
            else
                obj = null;
        }
        if(obj != null)
        {
            final String frame = (String) obj;
            // The load is posted rather than run here, so it happens after the attach has
            // finished.
            getHandler().post(new Runnable() {

            	@Override
            	public final void run()
                {
            		loadUrl(frame);
                }
            });
        }
    }

    protected final void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        WebviewElement element = (WebviewElement)this.element;
        if(element != null && webView != null)
        {
            // A view with background updates empties its page on detach, and onAttachedToWindow
            // loads the url again.
            if(element.isBgUpdates())
                clearPage();
            else
                element.isDebugLog();
            webView.onPause();
        }
    }

    public final void setElement(Element element)
    {
        if(element != this.element)
        {
            if(this.element != null)
            {
                // The old element's triggers stop notifying this view before the element is
                // replaced, so navigation events from a previous element are not acted on.
                WebviewElement oldElement = (WebviewElement)this.element;
                detachListener(oldElement.getBackTrigger());
                detachListener(oldElement.getForwardTrigger());
                detachListener(oldElement.getRefreshTrigger());
                detachListener(oldElement.getStopTrigger());
            }
            super.setElement(element);
            if(element != null)
            {
                WebviewElement locElement = (WebviewElement)element;
                attachListener(locElement.getBackTrigger());
                attachListener(locElement.getForwardTrigger());
                attachListener(locElement.getRefreshTrigger());
                attachListener(locElement.getStopTrigger());
            }
            // webView is null only if this runs before the constructor assigns it.
            if(webView != null)
            {
                final String frame = getUrlToLoad();
                // A detached view only keeps the new element; onAttachedToWindow performs the load
                // later.
                if(frame != null && attached)
                {
                    getHandler().post(new Runnable() {

                    	@Override
                        public final void run()
                        {
                    		loadUrl(frame);
                        }
                    });
                }
            }
        }
    }

    private void attachListener(WebviewTriggerElement element)
    {
        if(element != null)
        {
            WeakPropertyChangeSupport support = element.getListener();
            if(support != null)
                support.addListener(this);
        }
    }

    private void detachListener(WebviewTriggerElement element)
    {
        if(element != null)
        {
            WeakPropertyChangeSupport support = element.getListener();
            if(support != null)
                support.removeListener(this);
        }
    }

    public final void setTheme(TextStyle style)
    {
        super.setTheme(style);
        if(webView != null)
            if(style != null && style.getBackgroundImage(element) == null)
                webView.setBackgroundColor(style.getBackgroundColor());
            else
                webView.setBackgroundColor(Color.TRANSPARENT);
    }

    protected final void onPropertyChanged(PropertyChangeEvent event)
    {
        WebviewElement element;
        // Only "value" changes are handled here; the element and each trigger fire them, and the
        // event source decides the action.
        if(event.getPropertyName().equals("value"))
        {
            if((element = (WebviewElement)this.element) != null)
            {
                Object source = event.getSource();
                // The element keeps its value normalised (scheme added, empty restores the url attribute)
                if(source == element)
                    loadUrl(element.getUrl());
                else
                if(source == element.getBackTrigger())
                    webView.goBack();
                else
                if(source == element.getForwardTrigger())
                    webView.goForward();
                else
                if(source == element.getRefreshTrigger())
                    webView.reload();
                else
                if(source == element.getStopTrigger())
                    webView.stopLoading();
            }
        }
        else
            super.onPropertyChanged(event);
    }

    protected final void updateBackground()
    {
        setBackgroundColor(Color.WHITE);
        // The view skips drawing itself, so the white colour is only a backing and the WebView
        // child draws the content.
        setWillNotDraw(true);
    }




}
